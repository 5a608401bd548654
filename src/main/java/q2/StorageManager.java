package q2;

/**
 * Storage helper created by the product screens before they open their local storage
 * (q2.LocalStorage does the work); it holds no state.
 */
public class StorageManager {
}
