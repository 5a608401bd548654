/*
 * A simple notice dialog: a title, which collapses when null or empty, a message, and an OK button
 * that dismisses it. The second constructor adds a closing action. Because that action hangs on
 * the dismiss listener, it runs however the dialog closes: OK, back, or a tap outside when
 * cancelable.
 */
package r2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import fr.magasinsu.app.R;

/** A title (hidden when empty), a message and an OK button; onClose runs once it is closed. */
public class MessageDialog extends Dialog {

    public MessageDialog(Context context, String title, String message) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.d_message);
        TextView titleView = findViewById(R.id.dialogTitle);
        titleView.setText(title);
        titleView.setVisibility(title == null || title.isEmpty() ? View.GONE : View.VISIBLE);
        ((TextView) findViewById(R.id.dialogMessage)).setText(message);
        findViewById(R.id.btnDialogPositive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public MessageDialog(Activity activity, String title, String message, final Runnable onClose) {
        this(activity, title, message);
        // A dismiss listener, rather than the OK handler, catches every way of closing.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // A null onClose is allowed and then does nothing.
                if (onClose != null) {
                    onClose.run();
                }
            }
        });
    }
}
