/*
 * Runs the password-reset screen. The submit button stays disabled until the email field holds a
 * valid address and the captcha page in the WebView has handed back a token through
 * CaptchaInterface. Each resume reloads that page and clears the token. Pressing submit opens an
 * InputDialog, and its text is sent together with the current email and token in one request. The
 * anonymous callback passed with that request closes the dialog and goes back on success. This
 * activity's own listener methods handle code 407 by showing a confirmation that leads to
 * WelcomeActivity.
 */
package fr.tallano.systemeu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import b3.CallbackListener;

import fr.magasinsu.app.R;
import fr.tallano.systemeu.component_custom.EditTextFieldCheckedCustom;

import base.BaseActivity;

import r2.ConfirmDialog;
import r2.InputDialog;

import v2.DialogListener;

import z2.AnalyticsTracker;
import z2.AppUtils;
import n2.AppLogger;

/**
 * Forgot password screen: the user enters his email, solves the captcha and confirms
 * the password modification in a dialog.
 */

public class ForgotPasswordActivity extends BaseActivity implements CallbackListener {

    private RelativeLayout backButtonLayout, personalInfoButtonLayout;
    private LinearLayout personalInfoLayout;

    private TextView skipText;
    private Button forgotButton;
    private TextView signupText;

    EditTextFieldCheckedCustom emailField;
    private WebView captchaWebView;
    /**
     * The empty string means no captcha has been solved yet. refreshFormState keeps submit
     * disabled while the token is empty, and loadCaptcha empties it again before each page load.
     */
    private String captchaToken = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AnalyticsTracker.trackScreen("espace_u::mdp::oubli", "11");

        setContentView(R.layout.a_forgot_password);

        // Back button
        backButtonLayout = (RelativeLayout) findViewById(R.id.RelativeLayoutBtnBack);
        backButtonLayout.setVisibility(View.VISIBLE);
        backButtonLayout.setOnClickListener(this);

        // Personal info button
        personalInfoButtonLayout = (RelativeLayout) findViewById(R.id.relativeLayoutBtnInfoPerso);
        personalInfoButtonLayout.setVisibility(View.GONE);
        personalInfoLayout = (LinearLayout) findViewById(R.id.linearLayoutPersonalInfo);
        personalInfoLayout.setVisibility(View.GONE);

        // Skip button
        skipText = (TextView) findViewById(R.id.textSkip);
        skipText.setOnClickListener(this);


        // Forgot button
        forgotButton = (Button) findViewById(R.id.BtnForgot);

        // This has to run after forgotButton is assigned, since setSubmitEnabled touches it. The
        // screen starts with submit disabled before any input.
        setSubmitEnabled(false);
        forgotButton.setOnClickListener(this);

        // Create new account button
        signupText = (TextView) findViewById(R.id.textSignup);
        signupText.setOnClickListener(this);

        // Email field
        emailField = (EditTextFieldCheckedCustom) findViewById(R.id.BtnListCustomModifyEmail);
        // Every edit of the email re-runs the validity and submit checks, so the checkmark and
        // button follow the text as it is typed.
        emailField.setOnTextChangedListener(new EditTextFieldCheckedCustom.TextChangeListener() {
            @Override
            public void onTextChanged(String text) {
                refreshFormState();
            }
        });

        // This runs in onCreate so captchaWebView exists before onResume calls loadCaptcha on it.
        setupCaptchaWebView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The page reloads on every resume, not only the first. Coming back to the screen
        // therefore always needs a freshly solved captcha before submit can be enabled again.
        loadCaptcha();
    }

    /**
     * The checkmark needs a non-empty, valid email, and submit also needs a non-empty token. For
     * example, a valid email with token "" shows the checkmark but leaves the button disabled.
     */
    private void refreshFormState() {
        emailField.setCheckedVisibility(!emailField.getFieldText().isEmpty() && AppUtils.isValidEmail(emailField.getFieldText()));

        Boolean submitEnabled = !emailField.getFieldText().isEmpty() && AppUtils.isValidEmail(emailField.getFieldText()) && !captchaToken.isEmpty();
        setSubmitEnabled(submitEnabled);
    }

    private void sendPasswordReset(InputDialog inputDialog, String newPassword) {
        showProgress();
        // The dialog text, the email field as it is at send time and the captcha token go together
        // in one request. Both callbacks close the input dialog and the loader.
        app.requestPasswordReset(newPassword, emailField.getFieldText(), captchaToken, new CallbackListener() {
            @Override
            public void onRequestFailed(int reqCode, int status, String statusText, int reqCode2, Object data) {
                // On failure the server's status text is shown with an empty title once the dialog
                // and loader are closed.
                inputDialog.dismiss();
                hideProgress();
                showMessage("", statusText);
            }

            @Override
            public boolean onRequestResponse(int requestCode, Object data, int reqCode) {
                inputDialog.dismiss();
                hideProgress();
                // On success this leaves the screen through onBackPressed instead of the 407
                // confirmation dialog.
                onBackPressed();
                return false;
            }
        });
    }

    /**
     * The token is cleared and submit disabled before the new page loads, so a token from the
     * previous page can never be sent with a new one.
     */
    private void loadCaptcha() {
        captchaToken = "";
        refreshFormState();
        captchaWebView.loadUrl("https://m.shop-app.example/captcha.html");
    }

    private void setupCaptchaWebView() {
        captchaWebView = (WebView) findViewById(R.id.captcha_webview);
        // JavaScript must be on for the page to call CaptchaInterface. No-cache makes every load
        // fetch the page again rather than reuse a stored copy.
        captchaWebView.getSettings().setJavaScriptEnabled(true);
        captchaWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        captchaWebView.addJavascriptInterface(new CaptchaInterface(), "CaptchaInterface");
    }

    /**
     * A disabled button is also drawn at half opacity, and an enabled one at full opacity.
     */
    private void setSubmitEnabled(Boolean enabled) {
        if (enabled) {
            forgotButton.setAlpha(1f);
            forgotButton.setEnabled(true);
        } else {
            forgotButton.setAlpha(0.5f);
            forgotButton.setEnabled(false);
        }
    }

    @Override
    public void onRequestFailed(int requestCode, int statusCode, String responseString, int reqCode, Object data) {
        // The progress loader is hidden first so it never stays on screen behind the error
        // message.
        hideProgress();
        showMessage("", responseString);
    }

    @Override
    public boolean onRequestResponse(final int requestCode, Object response, int reqCode) {
        hideProgress();
        // Only request code 407 gets a reaction here. It shows the "sent" confirmation, and other
        // codes just hide the loader.
        if (requestCode == 407) {
            AnalyticsTracker.trackScreen("espace_u::mdp::oubli_popup", "11");

            new ConfirmDialog(
                    "",
                    getString(R.string.forgotpasswordsent),
                    "",
                    getString(R.string.txtContinuer),
                    ForgotPasswordActivity.this,
                    new DialogListener(){

                        @Override
                        public void onCancel() {}

                        @Override
                        public void onPositive() {
                            // Continuing opens WelcomeActivity with CLEAR_TOP and finishes this
                            // screen. Cancelling the dialog leaves the user here.
                            Intent i = new Intent(ForgotPasswordActivity.this, WelcomeActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                            finish();

                            applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
                        }
                    }).show();
        }
        return false;
    }

    /**
     * These data-update callbacks from BaseActivity have no effect on this screen.
     */
    @Override
    public void onCatalogueUpdated() {
    }

    @Override
    public void onScanDataUpdated() {
    }

    @Override
    public void onListDataUpdated() {
    }

    @Override
    public void onNewsUpdated() {
    }

    @Override
    public void onShoppingListsLoaded() {
    }

    @Override
    public void refreshHeader() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // Back
            case R.id.RelativeLayoutBtnBack:
                onBackPressed();
                break;

            // Skip
            case R.id.textSkip:
                // Skip opens MainActivity in guest mode without finishing this screen, so back
                // returns here.
                Intent i = new Intent(ForgotPasswordActivity.this, MainActivity.class);
                i.putExtra("guest", true);
                startActivity(i);
                applyTransition(0,0);
                break;

            // Signup
            case R.id.textSignup:
                Intent intent = new Intent(ForgotPasswordActivity.this, SignUpActivity.class);
                startActivity(intent);
                applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
                break;

            // Submit forgot
            case R.id.BtnForgot:
                // Submit sends nothing by itself. The request goes out only when the dialog hands
                // its typed text and itself to sendPasswordReset.
                InputDialog inputDialog = new InputDialog(ForgotPasswordActivity.this, getString(R.string.password_modification), getString(R.string.password_modification_message),
                        (dialog, newPassword) -> sendPasswordReset(dialog, newPassword));
                inputDialog.show();
                break;
        }
    }

    private class CaptchaInterface {
        @JavascriptInterface
        public void onCaptchaTokenRetrieved(String token) {
            captchaToken = token;
            AppLogger.log("Captcha", captchaToken);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshFormState();
                }
            });
        }
    }
}
