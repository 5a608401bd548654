/*
 * Asks for the card PIN again and checks it locally against the "AP_PIN" extra before anything is
 * sent. A mismatch shows the error text. A match opens a ConfirmRequestDialog whose confirm
 * callback submits the PIN through app.submitCardPin, with this activity as the callback. On
 * success the card is marked unlocked and LastStepCodePINActivity opens. On failure the message is
 * shown and, once acknowledged, MainActivity is brought back.
 */
package fr.tallano.systemeu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import b3.CallbackListener;

import fr.magasinsu.app.R;
import fr.tallano.systemeu.component_custom.PinEntryView;

import base.BaseActivity;

import r2.ConfirmRequestDialog;

/**
 * PIN confirmation step. The user re-enters the PIN passed in "AP_PIN". A match opens a confirmation
 * dialog, and confirming it submits the PIN for the account.
 */
public class ConfirmCodePINActivity extends BaseActivity implements CallbackListener {
    //region VIEWS

    private LinearLayout personalInfoLayout;
    private RelativeLayout backButton, infoPersoButton;
    private PinEntryView pinEntryView;
    private TextView titleTextView, messageText;
    /**
     * Stays empty when the extra is absent, so only an empty entered PIN would match.
     */
    private String expectedPin = "";
    //endregion

    //region Creation
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_confirmcodepin);

        backButton = findViewById(R.id.RelativeLayoutBtnBack);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);

        infoPersoButton = findViewById(R.id.relativeLayoutBtnInfoPerso);
        infoPersoButton.setVisibility(View.GONE);

        personalInfoLayout = findViewById(R.id.linearLayoutPersonalInfo);
        personalInfoLayout.setVisibility(View.GONE);

        titleTextView = findViewById(R.id.textViewTitleHeader);
        titleTextView.setVisibility(View.VISIBLE);
        titleTextView.setText(R.string.HeadCARTE_U);
        messageText = findViewById(R.id.textMsg);
        findViewById(R.id.imageView9).setVisibility(View.GONE);

        if (getIntent().hasExtra("AP_PIN")) {
            this.expectedPin = getIntent().getStringExtra("AP_PIN");
        }

        // The error text starts hidden and appears only after a wrong entry.
        messageText.setVisibility(View.GONE);

        this.pinEntryView = findViewById(R.id.pinEntry);
        this.pinEntryView.setOnPinEnteredListener(new PinEntryView.OnPinEnteredListener() {
            @Override
            public void onPinEntered(String pin) {
                // Plain string equality decides the match; a wrong entry sends nothing to the
                // server.
                if (pin.equals(expectedPin)) {
                    ConfirmRequestDialog dialog = new ConfirmRequestDialog(ConfirmCodePINActivity.this, createPinCallback(pin));
                    dialog.show();
                } else {
                    messageText.setVisibility(View.VISIBLE);
                }
            }
        });
    }
    //endregion

    private ConfirmRequestDialog.ConfirmCallback createPinCallback(final String pin) {
        return new ConfirmRequestDialog.ConfirmCallback() {
            @Override
            public void onConfirm(String value) {
                // The dialog's value argument is ignored. The PIN captured when the callback was
                // built is submitted, along with the account identifier and the account.
                messageText.setVisibility(View.GONE);
                showProgress();
                app.submitCardPin(app.account.getIdentifier(), pin, app.account, ConfirmCodePINActivity.this);
            }

            // Cancelling sends nothing and leaves the user on the entry screen.
            @Override
            public void onCancel() {
            }
        };
    }

    //region Callback
    @Override
    public void onRequestFailed(int requestType, int statusCode, String message, int extraCode, Object extra) {
        hideProgress();
        // Once the alert is acknowledged, the base back handling runs. MainActivity is then
        // started with CLEAR_TOP, so screens above it in the task are removed, and this screen
        // finishes.
        showAlertWithAction("", message, new Runnable() {
            @Override
            public void run() {
                ConfirmCodePINActivity.super.onBackPressed();
                Intent intent = new Intent(ConfirmCodePINActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                ConfirmCodePINActivity.this.finish();
                applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
            }
        });
    }

    @Override
    public boolean onRequestResponse(int requestType, Object response, int extraCode) {
        hideProgress();
        // 414: card PIN request
        switch (requestType) {
            case 414:
                // The local flag is cleared only on a successful response; a failed request leaves
                // it unchanged.
                app.account.setCardLocked(false) ;
                startActivity(new Intent(this, LastStepCodePINActivity.class));
                finish();
                applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
                break;
            default:
                break;
        }
        return false;
    }
    //endregion

    @Override
    public void onClick(View v) {
        // Only the back button reacts. Other clicks are ignored and not passed to
        // BaseActivity.onClick.
        switch (v.getId()){
            case R.id.RelativeLayoutBtnBack:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    /**
     * BaseActivity callbacks that this screen leaves empty.
     */
    @Override
    public void onScanDataUpdated() {

    }

    @Override
    public void onCatalogueUpdated() {

    }

    @Override
    public void onListDataUpdated() {

    }

    @Override
    public void onShoppingListsLoaded() {

    }

    @Override
    public void onNewsUpdated() {

    }

    @Override
    public void refreshHeader() {

    }

}
