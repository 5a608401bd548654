package r2;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.Window;

import base.BaseActivity;
import fr.magasinsu.app.R;
import fr.tallano.systemeu.activity.LoginActivity;
import fr.tallano.systemeu.activity.SignUpActivity;

/** The lists need an account: log in, sign up, or cancel. */
public class LoginDialog extends Dialog {

    public LoginDialog(final BaseActivity activity) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.d_login);
        findViewById(R.id.btnDialogNegative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.btnDialogNeutral).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                activity.startActivity(new Intent(activity, SignUpActivity.class));
                activity.applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
            }
        });
        findViewById(R.id.btnDialogPositive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                LoginActivity.openLogin(activity, null);
            }
        });
    }
}
