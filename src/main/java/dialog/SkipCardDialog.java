package dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;

import fr.magasinsu.app.R;
import v2.DialogListener;

/** "Continuer sans carte ?": Annuler → onCancel, Continuer → onPositive. */
public class SkipCardDialog extends Dialog {

    public SkipCardDialog(Activity activity, final DialogListener listener) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.d_skip_card);
        findViewById(R.id.btnDialogNegative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onCancel();
            }
        });
        findViewById(R.id.btnDialogPositive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onPositive();
            }
        });
    }
}
