/*
 * A one-field dialog in which Cancel only closes it. OK passes the dialog and the raw field text
 * (not trimmed) to the listener and leaves it open, so the listener decides whether to dismiss,
 * for example after checking the value.
 */
package r2;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import fr.magasinsu.app.R;

/** Asks for one text. OK hands it to the listener and leaves the dialog open (the caller closes it). */
public class InputDialog extends Dialog {

    /**
     * Receives the dialog as well as the value, so the listener can close it or cast it to a
     * subclass.
     */
    public interface OnInputListener {
        void onInput(InputDialog dialog, String value);
    }

    public InputDialog(Activity activity, String title, String message, final OnInputListener listener) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.d_input);
        ((TextView) findViewById(R.id.dialogTitle)).setText(title);
        ((TextView) findViewById(R.id.dialogMessage)).setText(message);
        final EditText input = findViewById(R.id.dialogInput);
        findViewById(R.id.btnDialogNegative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.btnDialogPositive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onInput(InputDialog.this, input.getText().toString());
            }
        });
    }
}
