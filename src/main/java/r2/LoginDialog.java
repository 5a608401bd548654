/*
 * A three-button ConfirmDialog offering an account. Cancel only closes it, the positive button
 * opens the login screen, and the neutral button starts the sign-up screen with a slide-from-right
 * transition. The empty title is hidden.
 */
package r2;

import android.content.Intent;

import base.BaseActivity;
import fr.magasinsu.app.R;
import fr.tallano.systemeu.activity.LoginActivity;
import fr.tallano.systemeu.activity.SignUpActivity;
import listener.ThreeChoiceListener;

/** The lists need an account: log in, sign up, or cancel. */
public class LoginDialog extends ConfirmDialog {

    public LoginDialog(final BaseActivity activity) {
        super("", activity.getString(R.string.shell_login_message), activity.getString(R.string.button_cancel),
                activity.getString(R.string.shell_login), activity.getString(R.string.shell_signup), activity,
                new ThreeChoiceListener() {
                    @Override
                    public void onNegative() {
                    }

                    @Override
                    public void onPositive() {
                        // Passes null as the second argument of openLogin.
                        LoginActivity.openLogin(activity, null);
                    }

                    @Override
                    public void onNeutral() {
                        activity.startActivity(new Intent(activity, SignUpActivity.class));
                        activity.applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
                    }
                });
    }
}
