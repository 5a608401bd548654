/*
 * A custom-layout dialog whose buttons report to one of two callback types. The two-choice form
 * passes an empty neutral label, which hides that button, and leaves the three-choice listener
 * null. The three-choice form does the reverse. Each button closes the dialog before calling the
 * listener that is set.
 */
package r2;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import fr.magasinsu.app.R;
import listener.ThreeChoiceListener;
import v2.DialogListener;

/**
 * A title, a message and two or three buttons. An empty title or label hides it. The third
 * argument labels the cancel/negative button, the fourth the positive one, the fifth (three-choice
 * form) the neutral one; every button closes the dialog.
 */
public class ConfirmDialog extends Dialog {

    private final DialogListener listener;
    private final ThreeChoiceListener threeChoiceListener;

    public ConfirmDialog(String title, String message, String negativeLabel, String positiveLabel,
                         Activity activity, DialogListener listener) {
        this(title, message, negativeLabel, positiveLabel, "", activity, listener, null);
    }

    public ConfirmDialog(String title, String message, String negativeLabel, String positiveLabel,
                         String neutralLabel, Activity activity, ThreeChoiceListener listener) {
        this(title, message, negativeLabel, positiveLabel, neutralLabel, activity, null, listener);
    }

    /**
     * Both public constructors end here, with exactly one of the two listeners non-null.
     */
    private ConfirmDialog(String title, String message, String negativeLabel, String positiveLabel, String neutralLabel,
                          Activity activity, DialogListener listener, ThreeChoiceListener threeChoiceListener) {
        super(activity);
        this.listener = listener;
        this.threeChoiceListener = threeChoiceListener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.d_confirm);
        setText(R.id.dialogTitle, title);
        setText(R.id.dialogMessage, message);
        setButton(R.id.btnDialogNegative, negativeLabel);
        setButton(R.id.btnDialogPositive, positiveLabel);
        setButton(R.id.btnDialogNeutral, neutralLabel);
    }

    /**
     * Empty or null text hides the view entirely (GONE), so its space collapses in the layout.
     */
    private void setText(int id, String text) {
        TextView view = findViewById(id);
        view.setText(text);
        view.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * The id passed here decides which callback a tap calls, so buttons must be wired with the ids
     * checked below.
     */
    private void setButton(final int id, String label) {
        setText(id, label);
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing first means a callback that opens another dialog or screen is not
                // covered by this one.
                dismiss();
                if (id == R.id.btnDialogNegative) {
                    if (listener != null) listener.onCancel();
                    if (threeChoiceListener != null) threeChoiceListener.onNegative();
                } else if (id == R.id.btnDialogPositive) {
                    if (listener != null) listener.onPositive();
                    if (threeChoiceListener != null) threeChoiceListener.onPositive();
                } else if (threeChoiceListener != null) {
                    threeChoiceListener.onNeutral();
                }
            }
        });
    }
}
