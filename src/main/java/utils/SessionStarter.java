package utils;

import b3.CallbackListener;
import fr.tallano.systemeu.SystemeUApplication;
import n2.AppLogger;

/** Starts the API session once per process; the server's answer becomes the app's session. */
public class SessionStarter {

    public SessionStarter(final SystemeUApplication app) {
        if (app.sessionLoaded) {
            return;
        }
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
