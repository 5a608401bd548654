/*
 * Turns ConfirmDialog's two-button form into a confirm-or-cancel callback. The "no" button maps to
 * onCancel and the "yes" button to onConfirm.
 */
package r2;

import android.app.Activity;

import fr.magasinsu.app.R;
import v2.DialogListener;

/** Yes/no confirmation asked before a request is sent to the server. */
public class ConfirmRequestDialog extends ConfirmDialog {

    /**
     * Callers supply this in place of DialogListener.
     */
    public interface ConfirmCallback {
        void onConfirm(String value);

        void onCancel();
    }

    public ConfirmRequestDialog(final Activity activity, final ConfirmCallback callback) {
        super(activity.getString(R.string.shell_confirm_title), activity.getString(R.string.shell_confirm_message),
                activity.getString(R.string.shell_no), activity.getString(R.string.shell_yes), activity, new DialogListener() {
                    @Override
                    public void onCancel() {
                        callback.onCancel();
                    }

                    @Override
                    public void onPositive() {
                        // The value passed on is the localized "yes" label itself.
                        callback.onConfirm(activity.getString(R.string.shell_yes));
                    }
                });
    }
}
