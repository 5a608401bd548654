/*
 * A three-button ConfirmDialog whose choices write the rate-me flags to the given preferences. The
 * negative slot holds the "never" label and the neutral slot "Plus tard". Writes use commit, so
 * they are on disk before the user may leave the app for the store.
 */
package r2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import fr.magasinsu.app.R;
import listener.ThreeChoiceListener;

/**
 * Invites the user to rate the app (counters of SystemeUApplication.shouldShowRateMe). Rate opens
 * the app's store page and ends the invitations, "Plus tard" asks again five launches later,
 * "Non merci" ends them.
 */
public class RateMeDialog extends ConfirmDialog {

    /**
     * With cancelable false, back and outside taps cannot close it, so the user must choose one of
     * the three buttons.
     */
    public RateMeDialog(final Activity activity, final SharedPreferences prefs, boolean cancelable) {
        super(activity.getString(R.string.shell_rate_title), activity.getString(R.string.shell_rate_message),
                activity.getString(R.string.shell_rate_never), activity.getString(R.string.shell_rate),
                activity.getString(R.string.TextViewPlusTard), activity, new ThreeChoiceListener() {
                    @Override
                    public void onPositive() {
                        // Stops the invitations before leaving for the store, so they end even if
                        // the store page cannot be opened.
                        prefs.edit().putBoolean("show_popup_rate_me", false).commit();
                        String packageName = activity.getPackageName();
                        try {
                            // Tries the store app first through a market: link. Without an app to
                            // handle it, the same page opens on the web.
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                        } catch (ActivityNotFoundException e) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                        }
                    }

                    @Override
                    public void onNeutral() {
                        // Clears the launch counter and marks the invitation as shown, so it is
                        // offered again only after launches are counted anew.
                        prefs.edit().putBoolean("popup_rate_me_already_shown", true).putInt("nb_launch_rate_me", 0).commit();
                    }

                    @Override
                    public void onNegative() {
                        prefs.edit().putBoolean("show_popup_rate_me", false).commit();
                    }
                });
        setCancelable(cancelable);
    }
}
