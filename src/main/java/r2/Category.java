package r2;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import fr.magasinsu.app.R;

/** Yes/no confirmation asked before a request is sent to the server. */
public class Category extends Dialog {

    public interface ConfirmCallback {
        void onConfirm(String value);

        void onCancel();
    }

    public Category(Activity activity, final ConfirmCallback callback) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.d_category);
        findViewById(R.id.btnDialogNegative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                callback.onCancel();
            }
        });
        final Button yes = findViewById(R.id.btnDialogPositive);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                callback.onConfirm(yes.getText().toString());
            }
        });
    }
}
