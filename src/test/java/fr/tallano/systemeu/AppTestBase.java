/*
 * Base class for the app's Robolectric tests. Before each test a new ApiServer starts on a free
 * port, and api.url points the app at it; afterwards the property is cleared and the server
 * stopped. Server answers arrive on the main looper, so waitUntil and settle pump it with short
 * real sleeps. reply turns a CallbackListener answer into a return value. logIn and atStore build
 * on reply to leave the shared `app` in the state the login screen would. cameraSees writes a bar
 * code picture whose path CameraSource reads.
 */
package fr.tallano.systemeu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import camera.CameraSource;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import b3.CallbackListener;
import d3.Retail;
import o4.ExtraMap;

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
    /**
     * Account emails expected to exist in the server's data, all signed in with PASSWORD.
     */
    public static final String MARIE = "marie.durand@example.com";
    public static final String PAUL = "paul.martin@example.com";
    public static final String PASSWORD = "Secret123";

    protected ApiServer server;
    protected SystemeUApplication app;

    @Before
    public void startServer() throws Exception {
        // A new server on a port picked by the system for every test, so each test starts from the
        // server's initial data.
        server = new ApiServer().start(0);
        System.setProperty("api.url", "http://127.0.0.1:" + server.port() + "/xmlrpc");
        app = (SystemeUApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        // Cleared so nothing run later reads the address of the stopped server.
        System.clearProperty("api.url");
        server.stop();
    }

    /** Runs the main looper (server answers arrive on it) until the condition holds, 10 s at most. */
    protected void waitUntil(BooleanSupplier condition) {
        // The condition is checked before each round. The cap is 500 rounds of 20 ms sleep, about
        // 10 s, and a condition already true costs no round.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Checked once more after the last round, so a timeout fails with "condition not reached".
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** Lets pending answers and posted work run for a while (for "nothing happens" checks). */
    protected void settle() {
        // Always 25 rounds of 20 ms, about half a second, whatever happens in them.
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
        // setup takes the activity through create, start, resume and visible, so its views are
        // laid out when returned.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    protected <T extends Activity> T start(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    /** The device loses its network. */
    protected void offline() {
        // A null active network info makes the connectivity manager report no connection.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    /** The screen the app started last (from any activity or the application), or null. */
    protected Intent nextStarted() {
        // Each call removes the intent it returns, so two calls never return the same start, and
        // null means none is left.
        return shadowOf(app).getNextStartedActivity();
    }

    /** Runs one request of the app and returns its answer (a failure comes back as its message). */
    protected Object reply(Consumer<CallbackListener> request) {
        // A one-element array lets the anonymous listener store the answer despite Java's
        // effectively-final rule for captured locals.
        Object[] answer = {null};
        request.accept(new CallbackListener() {
            @Override
            public void onRequestFailed(int requestCode, int statusCode, String message, int extraCode, Object extra) {
                // String.valueOf turns a null message into "null", so a failure still ends the
                // wait below.
                answer[0] = String.valueOf(message);
            }

            @Override
            public boolean onRequestResponse(int requestCode, Object response, int extraCode) {
                answer[0] = response;
                return false;
            }
        });
        // A null response never ends the wait, so waitUntil fails after its 10 s.
        waitUntil(() -> answer[0] != null);
        return answer[0];
    }

    /** Logs in through the app's sign-in request and keeps the account as the login screen does. */
    protected void logIn(String email) {
        Object answer = reply(l -> app.requestLogin(email, PASSWORD, "captcha", l));
        // A String answer is the failure message from onRequestFailed.
        if (answer instanceof String) {
            throw new AssertionError("login failed: " + answer);
        }
        app.setAccountFromResponse(answer);
    }

    /** The store loaded from the server (305) and kept as the app's store, as the login screen does. */
    protected void atStore(int id) {
        // fetchRetail takes the id as text. The cast to ExtraMap throws ClassCastException when
        // the request failed and the answer is a message string.
        app.retail = new Retail((ExtraMap) reply(l -> app.fetchRetail(String.valueOf(id), l)));
        app.saveRetail();
    }

    /** Points the camera stand-in at a picture of the bar code. */
    public static void cameraSees(String code, BarcodeFormat format) throws Exception {
        // Renders the code into a 400 by 120 grid of cells, one cell per pixel.
        BitMatrix bars = new MultiFormatWriter().encode(code, format, 400, 120);
        File picture = File.createTempFile("barcode", ".pgm");
        picture.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // Binary PGM header (P5): width 400, height 120, maximum grey 255. It is followed by
            // one byte per pixel, row by row.
            out.write("P5 400 120 255\n".getBytes("US-ASCII"));
            for (int i = 0; i < 400 * 120; i++) {
                // Index i maps to column i % 400 and row i / 400, so i = 401 is column 1 of row 1.
                // Set cells are written black (0) and the others white (255).
                out.write(bars.get(i % 400, i / 400) ? 0 : 255);
            }
        }
        System.setProperty(CameraSource.PICTURE_PROPERTY, picture.getPath());
    }
}
