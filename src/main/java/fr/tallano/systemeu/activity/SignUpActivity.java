/*
 * First sign-up step: collects an email, a password with its confirmation, and a captcha token
 * that a page in a WebView delivers through a JavaScript bridge. validateForm recomputes each
 * field's mark and enables submit only when all three fields report checked and the token is
 * non-empty. It runs on text changes, on resume, after submit and when a token arrives. Submitting
 * sends only the email and token to app.createAccount. A 404 response offers the login screen and
 * a 420 response is routed by its response value. A 404 failure or the default 420 case carries
 * email and password in an Account to step two.
 */
package fr.tallano.systemeu.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import b3.CallbackListener;

import d1.TrackingValues.NavigationSource;

import d3.Account;

import fr.magasinsu.app.R;
import fr.tallano.systemeu.component_custom.EditTextFieldCheckedCustom;

import n2.AppLogger;

import base.BaseActivity;

import o4.ExtraMap;

import r2.ConfirmDialog;

import v2.DialogListener;

import z2.AnalyticsTracker;
import z2.AppUtils;
import z2.NotificationUtils;

public class SignUpActivity extends BaseActivity implements CallbackListener {

    private RelativeLayout backButtonLayout;
    private RelativeLayout infoPersoButtonLayout;
    private LinearLayout personalInfoLayout;
    private TextView messageText;
    private TextView skipText;
    private TextView loginText;
    private TextView forgotText;
    private Button submitButton;
    EditTextFieldCheckedCustom emailField;
    EditTextFieldCheckedCustom passwordField;
    EditTextFieldCheckedCustom confirmPasswordField;
    private WebView webView;
    /**
     * Empty means there is no usable token. loadCaptcha resets it and the JavaScript bridge sets
     * it, so submit stays disabled from each reload until the page reports a new token.
     */
    private String captchaToken = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.a_signup);

        // Tracking
        AnalyticsTracker.trackScreen("espace_u::creation_compte::etape1_email", "11");

        backButtonLayout = findViewById(R.id.RelativeLayoutBtnBack);
        backButtonLayout.setVisibility(View.VISIBLE);
        backButtonLayout.setOnClickListener(this);

        infoPersoButtonLayout = findViewById(R.id.relativeLayoutBtnInfoPerso);
        infoPersoButtonLayout.setVisibility(View.GONE);

        personalInfoLayout = findViewById(R.id.linearLayoutPersonalInfo);
        personalInfoLayout.setVisibility(View.GONE);

        messageText = findViewById(R.id.textMsg);
        skipText = findViewById(R.id.textSkip);
        skipText.setOnClickListener(this);
        loginText = findViewById(R.id.textLogin);
        loginText.setOnClickListener(this);
        forgotText = findViewById(R.id.textForgot);
        forgotText.setOnClickListener(this);
        submitButton = findViewById(R.id.BtnOK);
        submitButton.setOnClickListener(this);
        setSubmitEnabled(false);
        emailField = findViewById(R.id.BtnListCustomEmail);
        emailField.setOnTextChangedListener(new EditTextFieldCheckedCustom.TextChangeListener() {
            @Override
            public void onTextChanged(String s) {
                validateForm();
            }
        });
        passwordField = findViewById(R.id.BtnListCustomPassword);
        passwordField.setOnTextChangedListener(new EditTextFieldCheckedCustom.TextChangeListener() {
            @Override
            public void onTextChanged(String s) {
                validateForm();
            }
        });
        confirmPasswordField = findViewById(R.id.BtnListCustomConfirmPassword);
        confirmPasswordField.setOnTextChangedListener(new EditTextFieldCheckedCustom.TextChangeListener() {
            @Override
            public void onTextChanged(String s) {
                validateForm();
            }
        });

        // The confirmation field's keyboard shows a Done action. Done or Search only hides the
        // keyboard and is consumed; it does not submit the form.
        confirmPasswordField.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
        confirmPasswordField.getEditText().setOnEditorActionListener(
            new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH) {
                        NotificationUtils.hideKeyboard(SignUpActivity.this, confirmPasswordField.getEditText());
                        return true;
                    }
                    return false;
                }
            });
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadCaptcha();
        validateForm();
    }

    private void loadCaptcha() {
        // Each load discards the previous WebView and builds a new one. JavaScript is needed for
        // the page to call back, no cache forces a fresh page, and the background is transparent.
        LinearLayout webLayout = findViewById(R.id.layoutWebView);
        webLayout.removeAllViews();
        if (webView != null) {
            webView.destroy();
        }
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // The page reaches onCaptchaTokenRetrieved through the JavaScript object name
        // CaptchaInterface; only methods marked @JavascriptInterface are visible to it.
        webView.addJavascriptInterface(new CaptchaInterface(), "CaptchaInterface");

        // Cleared before loading so that a token from the previous page cannot keep submit
        // enabled.
        captchaToken = "";
        String captchaPageUrl = "https://m.retailer.example/captcha.html";
        webView.loadUrl(captchaPageUrl);
        // The new WebView takes the container's own layout parameters.
        webView.setLayoutParams(webLayout.getLayoutParams());

        webLayout.addView(webView);
    }

    @Override
    protected void onDestroy() {
        // The captcha WebView on screen goes with the activity.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Bridge object exposed to the captcha page; it stores the token and triggers revalidation.
     */
    private class CaptchaInterface {
        @JavascriptInterface
        public void onCaptchaTokenRetrieved(final String token) {
            // Android calls bridge methods on a WebView background thread, not the main thread.
            // Only the field is written here, and the view work is posted to the main thread.
            captchaToken = token;
            AppLogger.log("Captcha", captchaToken);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    validateForm();
                }
            });
        }
    }

    /**
     * Recomputes the whole form on each call. Email fails when empty or rejected by
     * AppUtils.isValidEmail. Password fails when empty or rejected by isValidPassword.
     * Confirmation fails when empty or not exactly equal to the password. An empty field also gets
     * setCheckedVisibility(false) after its fail mark.
     */
    private void validateForm() {
        Boolean isFormValid = false;
        // Submit is disabled at the start and can be re-enabled only by the final check.
        setSubmitEnabled(isFormValid);

        if (emailField.getFieldText().isEmpty() || !AppUtils.isValidEmail(emailField.getFieldText())) {
            emailField.showFail();
        } else {
            emailField.showOk();
        }
        if (emailField.getFieldText().isEmpty()) {
            emailField.setCheckedVisibility(false);
        }

        if (passwordField.getFieldText().isEmpty() || !AppUtils.isValidPassword(passwordField.getFieldText())) {
            passwordField.showFail();
            // The message text is the same in both branches; only its color changes, red while the
            // password fails and dark blue once it passes.
            messageText.setText(getString(R.string.TextMandatoryFieldSecurity));
            messageText.setTextColor(getResources().getColor(R.color.colorRed));
        } else {
            passwordField.showOk();
            messageText.setText(getString(R.string.TextMandatoryFieldSecurity));
            messageText.setTextColor(getResources().getColor(R.color.colorblueDark));
        }
        if (passwordField.getFieldText().isEmpty()) {
            passwordField.setCheckedVisibility(false);
        }
        // String.equals compares exactly, so a password of "Abc1" and a confirmation of "abc1"
        // count as a mismatch.
        if (confirmPasswordField.getFieldText().isEmpty() || !confirmPasswordField.getFieldText().equals(passwordField.getFieldText())) {
            confirmPasswordField.showFail();
        } else {
            confirmPasswordField.showOk();
        }
        if (confirmPasswordField.getFieldText().isEmpty()) {
            confirmPasswordField.setCheckedVisibility(false);
        }

        // The gate reads each field's isChecked and the token. The screen-tracking call fires on
        // every passing validation, so each keystroke on a valid form sends it again. For example,
        // three valid fields with no token yet from the page still leave submit disabled.
        if (emailField.isChecked() && passwordField.isChecked() && confirmPasswordField.isChecked() && !captchaToken.isEmpty()) {
            AnalyticsTracker.trackScreen("espace_u::creation_compte::etape1_emailok", "11");
            isFormValid = true;
        }
        setSubmitEnabled(isFormValid);
    }

    /**
     * Only the email and the captcha token go to createAccount. The password stays on this screen
     * until it is copied into the Account for the next step.
     */
    private void submitForm() {
        AnalyticsTracker.trackEvent("11", "creation_compte::etape1::valider", NavigationSource.navigation);

        showProgress();
        app.createAccount(emailField.getFieldText(), captchaToken, this);
    }

    private void handleSignUpError(ExtraMap extra) {
        // A missing response key yields an empty string, which falls to the default case and
        // continues to step two.
        switch (extra.getString("response", "")) {
            // An existing account offers two exits: cancel empties all three fields, and continue
            // opens the login screen with the typed email as its email extra.
            case "ACCOUNT_EXIST":
                // Tracking
                AnalyticsTracker.trackScreen("carte_u::creation_compte::etape1_erreur_emaildeja", "11");
                (new ConfirmDialog(getString(R.string.TextViewInformation), getString(R.string.emailexistsinsignup), getString(R.string.TextViewAnnuler), getString(R.string.TextContinue), this, new DialogListener() {
                    @Override
                    public void onCancel() {
                        // Tracking
                        AnalyticsTracker.trackEvent("11", "creation_compte::etape1::popup_erreur_emaildeja_annuler", NavigationSource.navigation);

                        emailField.setFieldText("");
                        passwordField.setFieldText("");
                        confirmPasswordField.setFieldText("");
                    }

                    @Override
                    public void onPositive() {
                        // Tracking
                        AnalyticsTracker.trackEvent("11", "creation_compte::etape1::popup_erreur_emaildeja_continuer", NavigationSource.navigation);


                        Intent intent = new Intent(SignUpActivity.this, LoginActivity.class);
                        intent.putExtra("email", emailField.getFieldText());
                        startActivity(intent);
                        applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
                    }
                })).show();
                break;
            // A rejected address only shows a message; the fields and submit state are left as
            // they are.
            case "MAIL_FRAUDULEUX":
                showMessage("", getString(R.string.errorEmailInvalid));
                break;
            default:
                // Any other value means the step passed, so the email and password travel to the
                // next step inside a new Account.
                Account account = new Account();
                account.setEmail(emailField.getFieldText());
                account.setPassword(passwordField.getFieldText());
                Intent intent = new Intent(this, SignUpStep2Activity.class);
                intent.putExtra("account", account);
                startActivity(intent);
                applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.RelativeLayoutBtnBack:
                onBackPressed();
                break;
            case R.id.BtnOK:
                submitForm();
                // submitForm has already passed the current token to createAccount. Reloading now
                // clears captchaToken for the next attempt without affecting this request, and
                // validating keeps submit disabled until the new token arrives.
                loadCaptcha();
                validateForm();
                break;
            case R.id.textForgot:
                intent = new Intent(this, ForgotPasswordActivity.class);
                startActivity(intent);
                applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
                break;
            case R.id.textLogin:
                // Tracking
                AnalyticsTracker.trackEvent("11", "creation_compte::etape1::dejauncompte", NavigationSource.navigation);

                // This activity finishes before login starts, so going back from the login screen
                // does not return here.
                intent = new Intent(this, LoginActivity.class);
                finish();
                startActivity(intent);
                applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
                break;
            case R.id.textSkip:
                // Tracking
                AnalyticsTracker.trackEvent("11", "creation_compte::etape1::passe", NavigationSource.navigation);

                intent = new Intent(this, MainActivity.class);
                // With CLEAR_TOP, an existing MainActivity in the task is reached by closing the
                // activities above it. The guest extra is passed along, and the zero transition
                // turns off the animation.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("guest", true);
                startActivity(intent);
                applyTransition(0, 0);
                break;
        }
    }

    /**
     * A disabled button shows at half opacity as well as being set not enabled.
     */
    private void setSubmitEnabled(Boolean enabled) {
        if (enabled) {
            submitButton.setAlpha(1);
            submitButton.setEnabled(true);
        } else {
            submitButton.setAlpha((float)0.5);
            submitButton.setEnabled(false);
        }
    }

    @Override
    public void onRequestFailed(int requestId, int errorCode, String message, int notificationId, Object extra) {
        hideProgress();
        if (requestId == 404) {
            Account account = new Account();
            account.setEmail(emailField.getFieldText());
            account.setPassword(passwordField.getFieldText());
            Intent intent = new Intent(this, SignUpStep2Activity.class);
            intent.putExtra("account", account);
            startActivity(intent);
            applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
        } else if (requestId == 420) {
            showMessage("", getString(R.string.errorNoNetwork));
        }
    }

    @Override
    public boolean onRequestResponse(int requestId, Object response, int notificationId) {
        hideProgress();
        if (requestId == 404) {
            // Tracking
            AnalyticsTracker.trackScreen("carte_u::creation_compte::etape1_erreur_emaildeja", "11");

            (new ConfirmDialog(getString(R.string.TextViewInformation), getString(R.string.emailexistsinsignup), getString(R.string.TextViewAnnuler), getString(R.string.TextContinue), this, new DialogListener() {
                @Override
                public void onCancel() {
                    // Tracking
                    AnalyticsTracker.trackEvent("11", "creation_compte::etape1::popup_erreur_emaildeja_annuler", NavigationSource.navigation);

                    emailField.setFieldText("");
                    passwordField.setFieldText("");
                    confirmPasswordField.setFieldText("");
                }

                @Override
                public void onPositive() {
                    // Tracking
                    AnalyticsTracker.trackEvent("11", "creation_compte::etape1::popup_erreur_emaildeja_continuer", NavigationSource.navigation);


                    Intent intent = new Intent(SignUpActivity.this, LoginActivity.class);
                    intent.putExtra("email", emailField.getFieldText());
                    startActivity(intent);
                    applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
                }
            })).show();
        } else if (requestId == 420) {
            ExtraMap extra = (ExtraMap)response;
            handleSignUpError(extra);
        }
        return false;
    }

    /**
     * These notifications are not used by the sign-up form.
     */
    @Override
    public void onShoppingListsLoaded() {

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
    public void onCatalogueUpdated() {

    }

    @Override
    public void refreshHeader() {

    }

}
