package fr.tallano.systemeu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import b3.CallbackListener;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ApiServer;

/**
 * Jobs run as the app joins them: the real SystemeUApplication and ApiClient against the back
 * end's replacement (stubs/server) on a free port of 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    public static final String MARIE = "marie.durand@example.com";
    public static final String PAUL = "paul.martin@example.com";
    public static final String PASSWORD = "Secret123";

    protected ApiServer server;
    protected SystemeUApplication app;

    @Before
    public void startServer() throws Exception {
        server = new ApiServer().start(0);
        System.setProperty("api.url", "http://127.0.0.1:" + server.port() + "/xmlrpc");
        app = (SystemeUApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        System.clearProperty("api.url");
        server.stop();
    }

    /** Runs the main looper (server answers arrive on it) until the condition holds, 10 s at most. */
    protected void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** Lets pending answers and posted work run for a while (for "nothing happens" checks). */
    protected void settle() {
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    protected <T extends Activity> T start(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    /** The screen the app started last (from any activity or the application), or null. */
    protected Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** Logs in through the app's sign-in request and keeps the account as the login screen does. */
    protected void logIn(String email) {
        Object[] answer = {null};
        app.requestLogin(email, PASSWORD, "captcha", new CallbackListener() {
            @Override
            public void onRequestFailed(int requestCode, int statusCode, String message, int extraCode, Object extra) {
                answer[0] = new AssertionError("login failed: " + message);
            }

            @Override
            public boolean onRequestResponse(int requestCode, Object response, int extraCode) {
                answer[0] = response;
                return false;
            }
        });
        waitUntil(() -> answer[0] != null);
        if (answer[0] instanceof AssertionError) {
            throw (AssertionError) answer[0];
        }
        app.setAccountFromResponse(answer[0]);
    }
}
