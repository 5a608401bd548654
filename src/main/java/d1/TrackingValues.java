package d1;

/** Values sent with the tracking hits. */
public class TrackingValues {

    /** Whether a tracked tap acts in place or moves to another screen. */
    public enum NavigationSource { action, navigation }
}
