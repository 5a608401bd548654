/*
 * Runs the last sign-up screen as a set of callbacks. onCreate rebuilds the account from its
 * extras and, when it has a user id, asks for the card status. The store comes either from the
 * picker's result or from the card's retail id. A WebView page supplies the captcha token through
 * a JavaScript bridge. Every server reply reaches onRequestResponse or onRequestFailed, since this
 * activity is passed as the CallbackListener, and the Valid button stays disabled until a Retail
 * is set.
 */
package fr.tallano.systemeu.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import z2.AnalyticsTracker;

import b3.CallbackListener;

import o4.ExtraMap;

import r2.ConfirmDialog;
import r2.MessageDialog;

import v2.DialogListener;

import d3.Account;
import model.RemoteCard;
import d3.Retail;

import fr.magasinsu.app.R;
import fr.tallano.systemeu.component_custom.ListBtnImageCustom;

import java.util.HashMap;

import base.BaseActivity;

import d1.TrackingValues.NavigationSource;

import n2.AppLogger;

/**
 * Final sign-up step. The user picks a favourite store, sets the opt-in, gives consent and passes
 * the captcha, then the account is created. Replies arrive through the request codes handled in
 * onRequestResponse.
 */
public class SignUpStep4Activity extends BaseActivity implements CallbackListener {

    private RelativeLayout layoutBtnBack;

    private RelativeLayout layoutBtnInfoPerso;
    private LinearLayout layoutPersonalInfo;

    private ListBtnImageCustom storeBtn;
    private CheckBox ueCheckbox;
    RadioButton noOptIn;
    private RadioButton yesOptIn;
    RadioGroup optInGroup;
    private Button validBtn;
    private WebView captchaWebView;

    RemoteCard remoteCard;
    Account account;
    Retail retail;


    /**
     * Filled by the captcha page through CaptchaInterface and reset to empty on each captcha
     * reload; its current value is what requestRegistration receives.
     */
    private String captchaToken = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.a_signup_step4);
        AnalyticsTracker.trackScreen("espace_u::creation_compte::etape4_magasin","11");

        layoutBtnBack = (RelativeLayout) findViewById(R.id.RelativeLayoutBtnBack);
        layoutBtnBack.setVisibility(View.VISIBLE);
        layoutBtnBack.setOnClickListener(this);

        layoutBtnInfoPerso = (RelativeLayout) findViewById(R.id.relativeLayoutBtnInfoPerso);
        layoutBtnInfoPerso.setVisibility(View.GONE);

        layoutPersonalInfo = (LinearLayout) findViewById(R.id.linearLayoutPersonalInfo);
        layoutPersonalInfo.setVisibility(View.GONE);

        storeBtn = (ListBtnImageCustom) findViewById(R.id.BtnListCustomChooseFavStore);
        storeBtn.setOnClickListener(this);

        optInGroup = findViewById(R.id.radio_group_opt_in);
        yesOptIn = findViewById(R.id.radio_yes_opt_in);
        noOptIn = findViewById(R.id.radio_no_opt_in);
        ueCheckbox = findViewById(R.id.checkbox_ue);
        // No opt-in is the default; the group listener only records analytics, and the opt-in
        // value is read from yesOptIn at validation.
        noOptIn.setChecked(true);
        optInGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // The event name carries true when the checked id is the yes button, and false for
                // any other id.
                AnalyticsTracker.trackEvent("11", "creation_compte::etape4::" + ((i == yesOptIn.getId()) ? "true" : "false") + "_optinemail", NavigationSource.action);

            }
        });
        validBtn = (Button) findViewById(R.id.BtnValid);
        validBtn.setOnClickListener(this);

        // Dimmed and disabled until a store is known; both store paths, request code 101 and reply
        // 305, restore full alpha and enable it.
        validBtn.setAlpha(0.5f);
        validBtn.setEnabled(false);

        if (getIntent().hasExtra("account")) {
            account = new Account((HashMap) getIntent().getSerializableExtra("account"));
            // The card-status request is sent only for a non-empty user id; its reply comes back
            // to onRequestResponse.
            if (account.getUserId() != null && !account.getUserId().isEmpty()) {
                app.requestCardStatus(account.getUserId(), account.getUserKey(), this);
            }
        }

        if(getIntent().hasExtra("AP_PIN")) {
            String pin = getIntent().getStringExtra("AP_PIN");
            // Sent with the registration, as the found card's PIN.
            account.put("pin", pin);
        }
    }

    @Override
    public void refreshHeader() {

    }

    @Override
    public void onShoppingListsLoaded() {

    }

    @Override
    public void onCatalogueUpdated() {

    }

    @Override
    public void onNewsUpdated() {

    }

    @Override
    public void onListDataUpdated() {

    }

    @Override
    public void onScanDataUpdated() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Any exception here, such as data being null when the picker returns without a result, is
        // caught and ignored, leaving the button as it was.
        if (requestCode == 101) {

            try {

                retail = new Retail((HashMap) data.getSerializableExtra("retail"));

                AnalyticsTracker.trackScreen("espace_u::creation_compte::etape4_magasinok","11");

                storeBtn.setTextViewTitle(retail.getName() + "\n" + retail.getAddress() + "\n" + retail.getPostalCode() + " " + retail.getCity());

                validBtn.setAlpha(1.0f);
                validBtn.setEnabled(true);

                app.retail = new Retail(retail);
            } catch (Exception e) {
            }
        }
    }

    private void showEmailValidation(String email) {

        String prefix = email.substring(0, 2);
        String tmp[] = email.split("\\.");
        String suffix = tmp[tmp.length - 1];
        String emailMask = prefix + "xxxx@xxxx." + suffix;

        // Both dialog outcomes open the login screen with the email filled in and close this
        // activity together with the ones below it in the task; onPositive also opens the contact
        // page in a browser.
        ConfirmDialog dlg = new ConfirmDialog("", getString(R.string.txtEmailValidation, emailMask), "OK", "CONTACTEZ-NOUS", this, new DialogListener() {
            @Override
            public void onCancel() {
                LoginActivity.openLogin(SignUpStep4Activity.this, email);
                SignUpStep4Activity.this.finishAffinity();
            }

            @Override
            public void onPositive() {
                LoginActivity.openLogin(SignUpStep4Activity.this, email);
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.store.example/contact"));
                startActivity(i);
                SignUpStep4Activity.this.finishAffinity();
            }
        });
        dlg.show();
    }

    private void goToMain() {

        // Starts MainActivity with CLEAR_TOP, then finishAffinity closes this activity and the
        // ones below it in the task.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);

        this.finishAffinity();
    }

    private class CaptchaInterface {

        /**
         * Called by the captcha page's script under the name CaptchaInterface; WebView makes such
         * calls on a background thread, not the UI thread.
         */
        @JavascriptInterface
        public void onCaptchaTokenRetrieved(String token) {
            captchaToken = token;
            AppLogger.log("Captcha", captchaToken);
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                }
            });

        }
    }

    /**
     * Builds a fresh captcha each time: the old WebView is removed and destroyed, JavaScript is
     * enabled for the page and the bridge, and caching is off so the page is fetched again. The
     * token is cleared before loading, so an earlier token is not sent.
     */
    private void loadCaptcha() {
        LinearLayout layout = (LinearLayout) findViewById(R.id.layoutWebView);
        layout.removeAllViews();
        if (captchaWebView != null) {
            captchaWebView.destroy();
        }
        captchaWebView = new WebView(this);
        captchaWebView.getSettings().setJavaScriptEnabled(true);
        captchaWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        captchaWebView.setBackgroundColor(Color.TRANSPARENT);
        CaptchaInterface jsInterface = new CaptchaInterface();

        captchaWebView.addJavascriptInterface(jsInterface, "CaptchaInterface");
        captchaToken = "";
        captchaWebView.loadUrl("https://m.app.example/captcha.html");
        captchaWebView.setLayoutParams(layout.getLayoutParams());
        layout.addView(captchaWebView);
    }
    @Override
    protected void onDestroy() {
        // The captcha WebView on screen goes with the activity.
        if (captchaWebView != null) {
            captchaWebView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from the store picker also brings a new captcha and
        // an empty token.
        loadCaptcha();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.BtnListCustomChooseFavStore:
                PickRetailActivity.startDefault(this);
                break;
            case R.id.BtnValid:
                // Nothing is sent unless the consent box is ticked; otherwise a message dialog
                // asks for consent.
                if(ueCheckbox.isChecked()) {
                    AnalyticsTracker.trackEvent("11", "creation_compte::etape4::valider", NavigationSource.navigation);
                    showProgress();
                    // retail is set at this point, because the button is only enabled after a
                    // store has been assigned.
                    account.setRetailId(retail.getId());
                    // One choice sets all three opt-in flags on the account.
                    boolean optIn = yesOptIn.isChecked();
                    account.setEmailOptIn(optIn);
                    account.setMarketingOptIn(optIn);
                    account.setCommercialOptIn(optIn);
                    app.requestRegistration(account, captchaToken, this);
                    // Reloaded right after sending, so a retry after a failed registration uses a
                    // new token.
                    loadCaptcha();

                } else {
                    // Alert
                    MessageDialog dlg = new MessageDialog(this, "", getString(R.string.confirm_consentement));
                    dlg.show();
                }
                break;
            case R.id.RelativeLayoutBtnBack:
                this.onBackPressed();
                break;
        }

    }




    @Override
    public boolean onRequestResponse(int code_request, Object response, int code_fonction) {

        switch (code_request) {

            // Registration reply: the account is built from it and given back the card held
            // before. The masked-email dialog is shown, then app.account is cleared before
            // saveAccount and saveRetail run.
            case 401:
                RemoteCard oldCard = remoteCard;

                app.account = new Account((ExtraMap) response);
                if (oldCard != null) {
                    app.account.setRemoteCard(oldCard);
                }
                showEmailValidation(app.account.getEmail());

                app.account = null;
                app.saveAccount();
                app.saveRetail();
                break;
            case 406:
                // A card is read from the reply; its store is requested only when it names a
                // non-empty retail id.
                remoteCard = new RemoteCard((ExtraMap) response);

                if (!remoteCard.getRetailId().isEmpty()) {
                    app.fetchRetail(remoteCard.getRetailId(), this);
                }
                break;
            case 305:
                // Mirrors the picker result: it shows the store's name, address, postal code and
                // city, enables Valid and puts a new Retail built from it in app.retail.
                retail = new Retail((ExtraMap) response);
                storeBtn.setTextViewTitle(retail.getName() + "\n" + retail.getAddress() + "\n" + retail.getPostalCode() + " " + retail.getCity());
                validBtn.setAlpha(1.0f);
                validBtn.setEnabled(true);
                app.retail = new Retail(retail);
                break;
        }

        return false;
    }

    @Override
    public void onRequestFailed(int code_request, int statusCode, String err_msg, int code_fonction, Object extra) {

        AppLogger.log("debug", err_msg);

        // Every failure ends the progress indicator and shows the server message.
        hideProgress();

        showMessage("", err_msg);

        // Request 414 marks the session as expired on app.account and returns to MainActivity,
        // closing sign-up.
        if (code_request == 414) {
            app.account.setSessionExpired(true);
            hideProgress();
            goToMain();
        }
    }
}
