package r2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import fr.magasinsu.app.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RateMeDialogTest {

    @Test
    public void laterResetsTheCountRateAndNeverEndTheInvitations() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        SharedPreferences prefs = activity.getSharedPreferences("shared_preference_dialog_rate_me", 0);
        prefs.edit().putInt("nb_launch_rate_me", 10).commit();

        new RateMeDialog(activity, prefs, true).findViewById(R.id.btnDialogNeutral).performClick();
        assertEquals(0, prefs.getInt("nb_launch_rate_me", -1));
        assertTrue(prefs.getBoolean("popup_rate_me_already_shown", false));
        assertTrue(prefs.getBoolean("show_popup_rate_me", true));

        new RateMeDialog(activity, prefs, true).findViewById(R.id.btnDialogNegative).performClick();
        assertFalse(prefs.getBoolean("show_popup_rate_me", true));

        prefs.edit().putBoolean("show_popup_rate_me", true).commit();
        new RateMeDialog(activity, prefs, true).findViewById(R.id.btnDialogPositive).performClick();
        assertFalse(prefs.getBoolean("show_popup_rate_me", true));
    }
}
