package r2;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.Window;

import fr.magasinsu.app.R;

/**
 * Invites the user to rate the app (counters of SystemeUApplication.shouldShowRateMe). Rate opens
 * the app's store page and ends the invitations, "Plus tard" asks again five launches later,
 * "Non merci" ends them.
 */
public class RateMeDialog extends Dialog {

    public RateMeDialog(final Activity activity, final SharedPreferences prefs, boolean cancelable) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.d_rate_me);
        setCancelable(cancelable);
        findViewById(R.id.btnDialogPositive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                prefs.edit().putBoolean("show_popup_rate_me", false).commit();
                String packageName = activity.getPackageName();
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                } catch (ActivityNotFoundException e) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                }
            }
        });
        findViewById(R.id.btnDialogNeutral).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                prefs.edit().putBoolean("popup_rate_me_already_shown", true).putInt("nb_launch_rate_me", 0).commit();
            }
        });
        findViewById(R.id.btnDialogNegative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                prefs.edit().putBoolean("show_popup_rate_me", false).commit();
            }
        });
    }
}
