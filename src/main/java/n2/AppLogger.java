/*
 * Sends messages to the Android log at debug level; the private constructor keeps the class
 * static-only.
 */
package n2;

import android.util.Log;

/** Debug log of the app. */
public final class AppLogger {

    private AppLogger() {
    }

    /** Logs msg under tag; a null message is logged as "null". */
    public static void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
