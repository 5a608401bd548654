/*
 * The same ConfirmDialog shape as the quit prompt, but the caller supplies the listener, so the
 * calling screen decides what cancelling or continuing without a card does.
 */
package dialog;

import android.app.Activity;

import fr.magasinsu.app.R;
import r2.ConfirmDialog;
import v2.DialogListener;

/** "Continuer sans carte ?": Annuler → onCancel, Continuer → onPositive. */
public class SkipCardDialog extends ConfirmDialog {

    public SkipCardDialog(Activity activity, DialogListener listener) {
        super("", activity.getString(R.string.shell_skip_card_message), activity.getString(R.string.button_cancel),
                activity.getString(R.string.TextContinue), activity, listener);
    }
}
