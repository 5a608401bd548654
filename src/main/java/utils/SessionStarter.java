/*
 * The constructor itself starts the session: it asks the application to start one and hands the
 * server's answer to app.updateSession. Failures are only logged.
 */
package utils;

import b3.CallbackListener;
import fr.tallano.systemeu.SystemeUApplication;
import n2.AppLogger;
import z2.AppUtils;

/**
 * Starts the API session when online, once per process and again after a logout dropped it (token
 * error, then a new login); the server's answer becomes the app's session.
 */
public class SessionStarter {

    public SessionStarter(final SystemeUApplication app) {
        // Offline, the session is left to the application's onNetworkAvailable.
        if ((app.sessionLoaded && app.session != null) || !AppUtils.isNetworkAvailable(app)) {
            return;
        }
        // Marked before the request returns, so a second starter built meanwhile does not send a
        // duplicate while a session already exists.
        app.sessionLoaded = true;
        app.startSession(new CallbackListener() {
            @Override
            public void onRequestFailed(int requestCode, int statusCode, String message, int extraCode, Object extra) {
                AppLogger.log("SessionStarter", message);
            }

            @Override
            public boolean onRequestResponse(int requestCode, Object response, int extraCode) {
                app.updateSession(response);
                return false;
            }
        });
    }
}
