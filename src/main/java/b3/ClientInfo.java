/*
 * Constant client id and version that the app puts into a new session.
 */
package b3;

/** How the app names itself to the server when it opens a session. */
public final class ClientInfo {

    public static final String CLIENT_ID = "android";

    public static final String CLIENT_VERSION = "1.0";

    private ClientInfo() {
    }
}
