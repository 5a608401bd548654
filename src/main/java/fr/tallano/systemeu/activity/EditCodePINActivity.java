/*
 * First step of the PIN change: the user types the current PIN, which is forwarded unchecked as
 * `AP_OLD_PIN` to step 2 and verified only when step 3 sends it to the server. Each time the
 * screen resumes it clears the field and shows the remaining try count from the account; at 0 the
 * entry is locked. `cameFromPin3`, set by `onNewIntent`, picks alternative wording for those
 * messages. The forgot-PIN link shows a recovery message.
 */
package fr.tallano.systemeu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.magasinsu.app.R;
import fr.tallano.systemeu.component_custom.PinEntryView;

import base.BaseActivity;

import z2.AnalyticsTracker;

public class EditCodePINActivity extends BaseActivity {

    private RelativeLayout backLayout;
    private RelativeLayout infoPersoLayout;
    private LinearLayout personalInfoLayout;
    private TextView titleText;
    private PinEntryView pinEntry;
    private TextView forgotPinText;
    private TextView errorText;

    /**
     * Stays false for a new instance; `onNewIntent` sets it from the presence of the `fromPin3`
     * extra, so a later intent without that extra sets it back to false.
     */
    private boolean cameFromPin3 = false;

    // affiche le message d'erreur approprié selon le nombre d'essais ; 0 bloque le clavier
    void showErrorForTries(int tries) {
        // Hidden first so that the default case, for 3 or more or a negative count, leaves no
        // message. For example, 1 try with `cameFromPin3` true shows `txtErrorNbTry1from3`.
        errorText.setVisibility(View.GONE);

        switch (tries) {
            case 2:
                if (cameFromPin3) {
                    errorText.setText(getString(R.string.txtErrorNbTry2from3));
                } else {
                    errorText.setText(getString(R.string.txtErrorNbTry2));
                }
                break;
            case 1:
                if (cameFromPin3) {
                    errorText.setText(getString(R.string.txtErrorNbTry1from3));
                } else {
                    errorText.setText(getString(R.string.txtErrorNbTry1));
                }
                break;

            case 0:
                // Locks entry: the field is disabled and cleared, focus moves to the error text,
                // and the keyboard is dismissed and kept hidden by the soft input mode.
                pinEntry.setEnabled(false);
                pinEntry.clearText();
                errorText.requestFocus();
                pinEntry.dismissKeyboard();
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                if (cameFromPin3) {
                    errorText.setText(getString(R.string.txtErrorNbTry0from3));
                } else {
                    errorText.setText(getString(R.string.txtErrorNbTry0));
                }
                break;
            default:
                errorText.setText("");
                errorText.setVisibility(View.GONE);
                return;
        }

        errorText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.RelativeLayoutBtnBack:
                onBackPressed();
                break;
            case R.id.textPinOublie:
                // Afficher le message de récupération de PIN
                showMessage("", getString(R.string.msgpinoublie));
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_editcodepin);

        AnalyticsTracker.trackScreen("carte_u::pinu::modifier","3");

        // Header
        backLayout = (RelativeLayout) findViewById(R.id.RelativeLayoutBtnBack);
        backLayout.setVisibility(View.VISIBLE);
        backLayout.setOnClickListener(this);

        infoPersoLayout = (RelativeLayout) findViewById(R.id.relativeLayoutBtnInfoPerso);
        infoPersoLayout.setVisibility(View.GONE);

        personalInfoLayout = (LinearLayout) findViewById(R.id.linearLayoutPersonalInfo);
        personalInfoLayout.setVisibility(View.GONE);

        titleText = (TextView) findViewById(R.id.textViewTitleHeader);
        titleText.setText(R.string.HeadCARTE_U);

        // Texte PIN oublié
        forgotPinText = (TextView) findViewById(R.id.textPinOublie);
        forgotPinText.setOnClickListener(this);

        findViewById(R.id.imageView9).setVisibility(View.GONE);


        // PinEntryView
        pinEntry = (PinEntryView) findViewById(R.id.pinEntry);
        // Every complete PIN is forwarded, and this activity stays in the back stack, so users can
        // return here from step 2.
        pinEntry.setOnPinEnteredListener(new PinEntryView.OnPinEnteredListener() {
            @Override
            public void onPinEntered(String pin) {

                Intent myIntent = new Intent(EditCodePINActivity.this, EditCodePIN2Activity.class);
                myIntent.putExtra("AP_OLD_PIN", pin);

                startActivity(myIntent);

                // Animation
                applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
            }
        });

        // Message d'erreur
        errorText = (TextView) findViewById(R.id.textMsgPinBloque);
        // Stays hidden until `onResume` decides what to show.
        errorText.setVisibility(View.GONE);
    }

    /**
     * Runs when an existing instance receives a new intent instead of a new one being created;
     * `onResume` follows, so the new flag value is used right away by `showErrorForTries`.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        cameFromPin3 = intent.hasExtra("fromPin3");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, so a partly typed PIN is cleared and any change in
        // the try count during the later steps is shown.
        pinEntry.clearText();
        showErrorForTries(app.account.getRemainingPinTries());
    }

    @Override
    public void refreshHeader() {}

    @Override
    public void onScanDataUpdated() {}

    @Override
    public void onListDataUpdated() {}

    @Override
    public void onNewsUpdated() {}

    @Override
    public void onCatalogueUpdated() {}

    @Override
    public void onShoppingListsLoaded() {}
}
