/*
 * Reuses the final PIN step's screen and navigation from LastStepCodePINActivity and changes only
 * the confirmation text.
 */
package fr.tallano.systemeu.activity;

import android.os.Bundle;
import android.widget.TextView;

import fr.magasinsu.app.R;

/**
 * Last step of the PIN change: the new PIN was accepted. The PIN flow's last screen, saying the
 * code was changed; OK or back returns to MainActivity, dropping the PIN screens above it.
 */
public class EditCodePIN4Activity extends LastStepCodePINActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // findViewById finds textPinDone only after a content view has been set, and this class
        // sets none itself, so the text line must stay after super.onCreate.
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.textPinDone)).setText(R.string.TextPinModifie);
    }
}
