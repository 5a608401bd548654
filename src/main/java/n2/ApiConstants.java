/*
 * Holds fixed request values; the private constructor blocks instances.
 */
package n2;

/** Fixed values of the server requests. */
public final class ApiConstants {

    /** Search mode sent with every product search. */
    public static final int SEARCH_MODE = 1;

    private ApiConstants() {
    }
}
