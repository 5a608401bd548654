/*
 * Signs the user in with email, password and a captcha token. The login button is enabled only
 * when all three are present and the email is valid. Each login press sends the request and
 * rebuilds the captcha WebView, so a retry needs a new token. A success under code 400 stores the
 * account and its remote card, then fetches the retail under code 305 when the account has one,
 * before opening MainActivity. On a failure the session is cleared and a message is chosen from
 * the status code. Code 24 shows a masked email, code 23 shows a link to complete card activation,
 * and anything else shows the response text.
 */
package fr.tallano.systemeu.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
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

import d1.TrackingValues;

import d3.Account;
import d3.Retail;
import model.RemoteCard;

import fr.magasinsu.app.R;
import fr.tallano.systemeu.component_custom.EditTextFieldCheckedCustom;

import base.BaseActivity;
import o4.ExtraMap;

import r2.ConfirmDialog;

import v2.DialogListener;

import z2.AnalyticsTracker;
import z2.AppUtils;
import z2.NotificationUtils;
import n2.AppLogger;

/**
 * LoginActivity shows the login form with a captcha.
 * On success the account, its card and its retail are loaded before the main screen is opened.
 * On error a message is shown to the user and the captcha is reloaded.
 */

public class LoginActivity extends BaseActivity implements CallbackListener{

    private RelativeLayout backButtonLayout, personalInfoButtonLayout;
    private LinearLayout personalInfoLayout;

    private TextView skipText;
    private TextView forgotText;
    private TextView signupText;
    private Button loginButton;
    EditTextFieldCheckedCustom emailField;
    EditTextFieldCheckedCustom passwordField;
    private WebView captchaWebView;
    /**
     * The empty string means no captcha has been solved. It is cleared every time the WebView is
     * rebuilt and filled by CaptchaInterface.
     */
    private String captchaToken = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AnalyticsTracker.trackScreen("espace_u::connexion", "11");

        setContentView(R.layout.a_login);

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


        // Signup button
        signupText = (TextView) findViewById(R.id.textSignup);
        signupText.setOnClickListener(this);

        // Forgot button (to forgot password)
        forgotText = (TextView) findViewById(R.id.textForgot);
        forgotText.setOnClickListener(this);

        // Login button
        loginButton = (Button) findViewById(R.id.BtnLogin);
        loginButton.setOnClickListener(this);

        // This runs after loginButton is assigned, because setSubmitEnabled uses it. The form
        // starts locked until the fields and captcha are filled.
        setSubmitEnabled(false);

        // Email field
        emailField = (EditTextFieldCheckedCustom) findViewById(R.id.BtnListCustomModifyEmail);
        emailField.setOnTextChangedListener(new EditTextFieldCheckedCustom.TextChangeListener() {
            @Override
            public void onTextChanged(String text) {
                refreshFormState();
            }
        });

        // Password field
        passwordField = (EditTextFieldCheckedCustom) findViewById(R.id.BtnListCustomModifyPassword);
        passwordField.setOnTextChangedListener(new EditTextFieldCheckedCustom.TextChangeListener() {
            @Override
            public void onTextChanged(String text) {
                refreshFormState();
            }
        });
        // The keyboard's Done or Search action only hides the keyboard and does not submit.
        // Returning true consumes the action.
        passwordField.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
        passwordField.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH) {
                    NotificationUtils.hideKeyboard(LoginActivity.this, passwordField.getEditText());
                    return true;
                }
                return false;
            }
        });

        String email = "";
        // openLogin adds this extra only for a non-empty email, so the field is prefilled only
        // then.
        if (getIntent().hasExtra("email")) {
            email = getIntent().getStringExtra("email");
            emailField.setFieldText(email);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A brand-new captcha WebView is built on every resume. Coming back to the screen
        // therefore clears the token and disables login.
        setupCaptchaWebView();
    }

    /**
     * Page JavaScript calls this object on a WebView background thread. The token is stored there,
     * and the form refresh is posted to the UI thread because it changes views.
     */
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

    /**
     * Login needs a valid non-empty email, a non-empty password and a token. For example, a valid
     * email and password with token "" keep the button disabled.
     */
    private void refreshFormState() {
        emailField.setCheckedVisibility((!emailField.getFieldText().isEmpty() && AppUtils.isValidEmail(emailField.getFieldText())));

        Boolean submitEnabled = !emailField.getFieldText().isEmpty() && AppUtils.isValidEmail(emailField.getFieldText()) && !passwordField.getFieldText().isEmpty() && !captchaToken.isEmpty();
        setSubmitEnabled(submitEnabled);
    }

    /**
     * A retailId of -1 means the account has no retail. Otherwise fetchRetail reports back to this
     * activity under code 305, and that branch opens the main screen.
     */
    private void continueAfterLogin() {
        // Load the account's retail first when one is set
        if (app.account.getRetailId() != -1) {
            app.fetchRetail(String.valueOf(app.account.getRetailId()),this);
        } else {
            openMainScreen();
        }
    }

    /**
     * A null or empty email adds no extra, so the login field keeps its layout default.
     */
    public static void openLogin(BaseActivity activity, String email) {
        Intent intent = new Intent(activity, LoginActivity.class);
        if (email != null && !email.isEmpty()) {
            intent.putExtra("email", email);
        }
        activity.startActivity(intent);
        activity.applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
    }

    /**
     * The container's old views are removed and the previous WebView destroyed before a new one is
     * made. This keeps exactly one captcha WebView in the layout.
     */
    private void setupCaptchaWebView() {
        LinearLayout frameLayout = (LinearLayout) findViewById(R.id.layoutWebView);
        frameLayout.removeAllViews();
        if (captchaWebView != null) {
            captchaWebView.destroy();
        }

        captchaWebView = new WebView(this);
        captchaWebView.getSettings().setJavaScriptEnabled(true);
        captchaWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        captchaWebView.setBackgroundColor(Color.TRANSPARENT);
        captchaWebView.addJavascriptInterface(new CaptchaInterface(), "CaptchaInterface");

        // Reset the token and load the captcha page
        captchaToken = "";
        refreshFormState();
        captchaWebView.loadUrl("https://m.shop-app.example/captcha.html");
        // The new WebView takes the container's own layout parameters before it is added.
        captchaWebView.setLayoutParams(frameLayout.getLayoutParams());
        frameLayout.addView(captchaWebView);
    }

    @Override
    protected void onDestroy() {
        // The captcha WebView on screen goes with the activity.
        if (captchaWebView != null) {
            captchaWebView.destroy();
        }
        super.onDestroy();
    }

    /**
     * A disabled button is drawn at half opacity, and an enabled one at full opacity.
     */
    private void setSubmitEnabled(Boolean enabled) {
        loginButton.setAlpha(enabled ? 1f : 0.5f);
        loginButton.setEnabled(enabled);
    }

    /**
     * The loader is hidden here, which ends the progress shown on login. CLEAR_TOP and the "from"
     * extra go to MainActivity, but this activity does not call finish itself.
     */
    public void openMainScreen() {
        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
        intent.putExtra("from", "login");

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        hideProgress();
        startActivity(intent);

        applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
    }


    /**
     * Every failure clears the session before showing anything, so no partly stored login is kept.
     */
    @Override
    public void onRequestFailed(int requestCode, int statusCode, String responseString, int callBackCode, Object data) {
        AppLogger.log("debug", responseString);

        try {
            app.clearSession();
            hideProgress();

            if (statusCode == 24) {
                String gEmail = emailField.getEditText().getText().toString();

                String startMail = gEmail.substring(0,2);
                String[] split = gEmail.split("\\.");

                String maskedEmail = startMail + "xxxx@xxxx." + split[split.length - 1];

                // Choosing the dialog's positive action opens the contact page in a browser.
                // Cancelling does nothing.
                ConfirmDialog aDialog = new ConfirmDialog("", getString(R.string.txtEmailToValid, maskedEmail), "OK", "CONTACTEZ-NOUS", this, new DialogListener() {
                    @Override
                    public void onCancel() {}

                    @Override
                    public void onPositive() {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.retailer.example/contact"));
                        startActivity(intent);
                    }
                });
                aDialog.show();

            } else if (statusCode == 23) {
                // The response text holds the address of the page where the card activation can be completed
                showAlertWithAction("","L'activation de votre carte de fidélité n'est pas finalisée. Pour la compléter, merci d'adhérer sur le site.", new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(responseString));
                        startActivity(intent);
                    }
                });
            } else {
                // If there is no network available, then will show the message connextion
                if (responseString.equals(getString(R.string.errorNoNetwork))) {
                    showMessage(getString(R.string.errorconnexion), getString(R.string.PopupConnectionKO));
                } else {
                    showMessage("", responseString);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onRequestResponse(int requestCode, Object response, int callBackCode){
        // Only codes 400 (sign-in) and 305 (retail) are handled. Any other code returns false with
        // no action.
        switch (requestCode) {

            // Sign-in response
            case 400: {
                try {
                    ExtraMap hashTableRemote = (ExtraMap) response;

                    // The account is saved once straight away. It is saved again only after a
                    // remote card is attached, which happens when the card number is non-empty, so
                    // the stored account then includes the card.
                    app.account = new Account(hashTableRemote);
                    app.saveAccount();

                    if(!app.account.getCardNumber().isEmpty()){
                        RemoteCard card = new RemoteCard(hashTableRemote);
                        app.account.setRemoteCard(card);
                        app.saveAccount();
                    }
                    continueAfterLogin();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
            // Retail response
            case 305: {
                try {
                    ExtraMap hashTableRemote = (ExtraMap) response;

                    // A response with an "error" key clears the retail. The null is still saved,
                    // so no earlier retail stays stored, and the main screen opens in both cases.
                    if (hashTableRemote.getInteger("error") != null) {
                        app.retail = null;
                    } else {
                        app.retail = new Retail(hashTableRemote);
                    }
                    app.saveRetail();
                    openMainScreen();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        }
        return false;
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
                AnalyticsTracker.trackEvent("11", "connexion::passer", TrackingValues.NavigationSource.navigation);
                Intent i2 = new Intent(LoginActivity.this, MainActivity.class);
                i2.putExtra("guest", true);
                // Skip opens MainActivity as a guest with CLEAR_TOP, without a transition
                // animation.
                i2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i2);
                applyTransition(0, 0);
                break;

            // Forgot password
            case R.id.textForgot:
                Intent intent = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
                startActivity(intent);
                applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
                break;

            // Signup
            case R.id.textSignup:
                AnalyticsTracker.trackEvent("11", "connexion::inscription", TrackingValues.NavigationSource.navigation);
                Intent i = new Intent(LoginActivity.this, SignUpActivity.class);
                // The login screen is finished before sign-up starts, so back from sign-up does
                // not come back here.
                finish();
                startActivity(i);
                applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
                break;

            // Login
            case R.id.BtnLogin :
                AnalyticsTracker.trackEvent("11", "connexion::connexion", TrackingValues.NavigationSource.navigation);

                // The loader shown here is hidden again by openMainScreen or onRequestFailed.
                showProgress();
                // Process the login
                app.requestLogin(emailField.getFieldText(), passwordField.getFieldText(), captchaToken, this);

                // The token was already passed to requestLogin. Rebuilding the captcha means a retry
                // needs a new token.
                setupCaptchaWebView();
                break;
        }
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
}
