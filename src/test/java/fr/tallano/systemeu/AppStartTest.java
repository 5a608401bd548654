package fr.tallano.systemeu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import d3.Account;

import fr.magasinsu.app.R;
import fr.tallano.systemeu.activity.MainActivity;
import fr.tallano.systemeu.activity.SplashActivity;
import fr.tallano.systemeu.activity.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The start: splash, config and version check against the stub server, then the first screen. */
public class AppStartTest extends AppTestBase {

    /** Runs the splash until it leaves and returns the screen it opened. */
    private Intent runSplash() throws InterruptedException {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        for (int i = 0; i < 300 && !splash.updateRequired && !splash.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // When the stub's latest version is newer than this build, "later" lets the start go on.
        if (splash.updateRequired) {
            ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogNegative).performClick();
        }
        for (int i = 0; i < 300 && !splash.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void withoutAccountTheSplashOpensWelcome() throws Exception {
        assertEquals(WelcomeActivity.class.getName(), runSplash().getComponent().getClassName());
    }

    @Test
    public void aStoredAccountIsRefreshedAndOpensMainWithItsStore() throws Exception {
        Account stored = new Account();
        stored.put("identifier", "marie.durand@example.com");
        stored.put("active", true);
        app.setAccount(stored);

        Intent next = runSplash();

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Durand", app.account.getLastName());
        assertEquals(app.account.getRetailId(), app.retail.getId());
        assertNotNull(Robolectric.buildActivity(MainActivity.class, next).setup().get().getCurrentFragment());
    }
}
