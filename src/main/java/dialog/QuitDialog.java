/*
 * A two-button confirmation built on ConfirmDialog with an empty title and the quit message,
 * cancel label and quit label from the activity's strings; cancel does nothing in the listener.
 */
package dialog;

import android.app.Activity;

import fr.magasinsu.app.R;
import r2.ConfirmDialog;
import v2.DialogListener;

/** Asks before leaving the app; Quitter closes all its screens. */
public class QuitDialog extends ConfirmDialog {

    public QuitDialog(final Activity activity) {
        super("", activity.getString(R.string.shell_quit_message), activity.getString(R.string.button_cancel),
                activity.getString(R.string.shell_quit), activity, new DialogListener() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onPositive() {
                        // finishAffinity finishes this activity and those below it in the task
                        // that share its affinity, so the app's whole screen stack goes, not only
                        // the current screen.
                        activity.finishAffinity();
                    }
                });
    }
}
