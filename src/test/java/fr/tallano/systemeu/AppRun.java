/*
 * Drives Robolectric by hand instead of through AppTestBase, so a single run can follow the app
 * from its launcher screen onward. The server and api.url are set up before the first activity is
 * built. The loop then keeps one `shown` activity, replacing it whenever a new start appears.
 * printTexts and snapshot both work on the last activity shown and on any dialog showing over it.
 */
package fr.tallano.systemeu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import d3.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import server.ApiServer;

/**
 * The start command (README): starts the back end's replacement, the application and the
 * launcher activity of the manifest as a user would, follows the screens it opens until one
 * settles, prints that screen with its visible texts and saves it as target/screens/start.png.
 * -Drun.account=EMAIL starts with that account of the server's data stored, as after a login.
 * Not a test: surefire runs it only when named with -Dtest=AppRun.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppRun {

    @Test
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, and server.port() then reports the one actually
        // used.
        ApiServer server = new ApiServer().start(0);
        // Set before the launcher activity is built, so the screens' requests go to this server's
        // xmlrpc path.
        System.setProperty("api.url", "http://127.0.0.1:" + server.port() + "/xmlrpc");
        SystemeUApplication app = (SystemeUApplication) RuntimeEnvironment.getApplication();
        // The empty default leaves no account stored.
        String email = System.getProperty("run.account", "");
        if (!email.isEmpty()) {
            Account stored = new Account();
            stored.put("identifier", email);
            stored.put("active", true);
            app.setAccount(stored);
        }

        // The launcher intent comes from the manifest, so the first screen is whatever the
        // manifest declares.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity shown = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Counts rounds in a row without a new screen. One hundred quiet rounds, about 2 s of
        // looper time, end the loop.
        int quiet = 0;
        // The loop runs at most 1500 rounds. Each advances the looper clock by 20 ms and sleeps 10
        // ms of real time so server answers from other threads can arrive, which caps a run at 30
        // s of looper time.
        for (int i = 0; i < 1500 && quiet < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(10);
            // Starts made through the application are checked first, then starts made by the
            // current activity.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(shown).getNextStartedActivity();
            }
            // Intents without a component, such as implicit ones, are ignored and count as quiet
            // rounds.
            if (next != null && next.getComponent() != null) {
                // Each started screen is built with its own intent and set up, and the quiet count
                // starts again.
                shown = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                quiet = 0;
            } else {
                quiet++;
            }
        }

        System.out.println("Screen: " + shown.getClass().getName());
        printTexts(shown.getWindow().getDecorView(), "  ");
        // Only the latest dialog is considered, and only while it is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View top = shown.getWindow().getDecorView();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            printTexts(dialog.getWindow().getDecorView(), "  ");
            top = dialog.getWindow().getDecorView();
        }
        // A relative path, resolved against the working directory of the run.
        File png = new File("target/screens/start.png");
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            snapshot(shown.getWindow().getDecorView(), top).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
        server.stop();
    }

    /**
     * Walks the tree depth first and prints each non-empty TextView text. A view that is not
     * VISIBLE returns before its children, so its whole subtree is skipped. The indent is passed
     * on unchanged, so every line shares it.
     */
    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    /** The screen, and the dialog over it when one shows, drawn into one picture. */
    private static Bitmap snapshot(View screen, View top) {
        // Before layout the decor view can measure 0. The fallback of 720 by 1280 pixels equals
        // the configured 360 by 640 dp at xhdpi, which is 2 pixels per dp.
        int width = screen.getWidth() > 0 ? screen.getWidth() : 720;
        int height = screen.getHeight() > 0 ? screen.getHeight() : 1280;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (top != screen) {
            // Alpha 128 out of 255 darkens the screen by about half under the dialog.
            canvas.drawARGB(128, 0, 0, 0);
            // Centres the dialog. For example, a 600 by 400 dialog on a 720 by 1280 screen is
            // drawn from (60, 440).
            canvas.translate((width - top.getWidth()) / 2f, (height - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        return bitmap;
    }
}
