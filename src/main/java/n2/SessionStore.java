/*
 * Removes every cookie held for the app's web views, then flushes, so the removal reaches storage
 * rather than staying in memory.
 */
package n2;

import android.content.Context;
import android.webkit.CookieManager;

/** The session data kept outside the app's own files: the web pages' cookies. */
public final class SessionStore {

    private SessionStore() {
    }

    /** Forgets the session cookies of the app's web views (captcha, catalogue and account pages). */
    public static void clear(Context context) {
        CookieManager cookies = CookieManager.getInstance();
        // The removal runs asynchronously, and the null callback means its result is not reported.
        cookies.removeAllCookies(null);
        cookies.flush();
    }
}
