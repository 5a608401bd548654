/*
 * Third step of the PIN change: the user retypes the new PIN, which is compared with `AP_PIN` from
 * step 2. A match opens a confirmation dialog whose confirm action calls `app.changePin` with the
 * old and new PIN, and this activity receives the result as `CallbackListener`. A response of
 * request type 415 moves on to `EditCodePIN4Activity`. A failure shows the server message and then
 * returns to `MainActivity`. The remaining try count is read once at creation; when it is 0 the
 * entry is locked and entered PINs are ignored.
 */
package fr.tallano.systemeu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import b3.CallbackListener;

import fr.magasinsu.app.R;
import fr.tallano.systemeu.component_custom.PinEntryView;

import base.BaseActivity;

import r2.ConfirmRequestDialog;

import z2.AnalyticsTracker;

public class EditCodePIN3Activity extends BaseActivity implements CallbackListener {

    private RelativeLayout backLayout;
    private RelativeLayout infoPersoLayout;
    private LinearLayout personalInfoLayout;

    private PinEntryView pinEntry;
    private TextView messageText;

    private TextView titleText;

    /**
     * Crée un ConfirmCallback pour la confirmation du PIN (YES => appel WS).
     */
    private ConfirmRequestDialog.ConfirmCallback createConfirmCallback(final String pin) {
        return new ConfirmRequestDialog.ConfirmCallback() {
            @Override
            public void onConfirm(String inputText) {
                showProgress();
                final String oldPin = getIntent().getStringExtra("AP_OLD_PIN");
                app.changePin(app.account.getUserId(), oldPin, pin, app.account, EditCodePIN3Activity.this);
            }

            @Override
            public void onCancel() {
                // aucune action
            }
        };
    }

    // affiche le bon message d'erreur pour le nombre d'essais restants, ou bloque si 0
    void showPinError(int tries) {
        // nettoyer l'état précédent
        findViewById(R.id.errorText).setVisibility(View.INVISIBLE);
        // Any previous error and try message are hidden first, so values outside 0 to 2 leave
        // nothing visible.
        findViewById(R.id.errorText).setVisibility(View.GONE);
        messageText.setVisibility(View.GONE);

        // Counts below 3, including negatives, send the analytics event, but only 2, 1 and 0 show
        // a message; for example, 3 shows nothing and sends no event, while -1 sends the event and
        // shows nothing.
        if(tries < 3) {
            AnalyticsTracker.trackScreen("carte_u::pinu::erreur", "3");
        }

        switch (tries) {
            case 2:
                messageText.setText(getString(R.string.txtErrorNbTry2));
                break;
            case 1:
                messageText.setText(getString(R.string.txtErrorNbTry1));
                break;
            case 0:
                // Locks entry: the field is disabled and cleared, focus moves to the message, and
                // the keyboard is dismissed and kept hidden.
                pinEntry.setEnabled(false);
                pinEntry.clearText();
                messageText.requestFocus();
                pinEntry.dismissKeyboard();
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                messageText.setText(getString(R.string.txtErrorNbTry0));
                break;
            default:
                return;
        }

        messageText.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the progress and shows the failure message. After the user dismisses it,
     * `MainActivity` is started with `FLAG_ACTIVITY_CLEAR_TOP`, which removes the activities above
     * it when it is already in the back stack, and this screen finishes.
     */
    @Override
    public void onRequestFailed(int requestType, int requestMode, String message, int responseCode, Object customData) {
        hideProgress();
        showAlertWithAction("", message, new Runnable() {
            @Override
            public void run() {
                // go back to root MainActivity after user dismisses message
                Intent intent = new Intent(EditCodePIN3Activity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
            }
        });
    }

    /**
     * Only request type 415 leads on to step 4, and this activity finishes so going back from step
     * 4 skips it; the method returns false for every request type.
     */
    @Override
    public boolean onRequestResponse(int requestType, Object data, int responseCode) {
        hideProgress();
        if (requestType == 415) {
            Intent i = new Intent(this, EditCodePIN4Activity.class);
            startActivity(i);
            finish();

            // Animation
            applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.RelativeLayoutBtnBack:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_editcodepin3);
        backLayout = (RelativeLayout) findViewById(R.id.RelativeLayoutBtnBack);
        backLayout.setVisibility(View.VISIBLE);
        backLayout.setOnClickListener(this);

        infoPersoLayout = (RelativeLayout) findViewById(R.id.relativeLayoutBtnInfoPerso);
        infoPersoLayout.setVisibility(View.GONE);

        personalInfoLayout = (LinearLayout) findViewById(R.id.linearLayoutPersonalInfo);
        personalInfoLayout.setVisibility(View.GONE);

        findViewById(R.id.imageView9).setVisibility(View.GONE);

        messageText = (TextView) findViewById(R.id.textMsg);

        titleText = (TextView) findViewById(R.id.textViewTitleHeader);
        titleText.setText(R.string.HeadCARTE_U);

        // Declared final so the PIN listener below can read it; the value is taken once here and
        // not refreshed while the screen is open.
        final int remainingTries = app.account.getRemainingPinTries();

        pinEntry = (PinEntryView) findViewById(R.id.pinEntry);

        // Only the locked state is shown at start; counts of 1 or 2 get no message on this screen.
        if (remainingTries == 0) {
            // On gére l'affichage des messages dans la méthode showPinError(remainingTries).
            showPinError(remainingTries);
        }

        pinEntry.setOnPinEnteredListener(new PinEntryView.OnPinEnteredListener() {
            @Override
            public void onPinEntered(final String pin) {

                String pinFirstStep = getIntent().getStringExtra("AP_PIN");

                // Si ce n'est pas 0 essais, on fait l'action.
                if (remainingTries != 0) {

                    // A mismatch shows the error text and clears the field for another attempt,
                    // without any server call.
                    if (!pin.equals(pinFirstStep))  // différent de celui entré
                    {
                        findViewById(R.id.errorText).setVisibility(View.VISIBLE);
                        pinEntry.clearText();
                    }
                    else{
                        // Création de la boîte de dialogue avec callback et affichage
                        new ConfirmRequestDialog(EditCodePIN3Activity.this, createConfirmCallback(pin)).show();
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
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
