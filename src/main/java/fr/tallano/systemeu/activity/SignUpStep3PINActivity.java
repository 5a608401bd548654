/*
 * First PIN screen of sign-up: the user types a new PIN in a PinEntryView, or taps the 'later'
 * text to skip it. A full PIN moves on to SignUpStep3PIN2Activity with the PIN, account and card.
 * Skipping goes to SignUpStep3Activity with only the account and card, so no AP_PIN extra is sent.
 * The account and card come from this activity's own extras, read as HashMaps in onCreate.
 */
package fr.tallano.systemeu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import d3.Account;
import model.RemoteCard;

import fr.magasinsu.app.R;
import fr.tallano.systemeu.component_custom.PinEntryView;

import java.util.HashMap;

import base.BaseActivity;

public class SignUpStep3PINActivity extends BaseActivity {

    private RelativeLayout layoutBtnBack;

    private RelativeLayout layoutBtnInfoPerso;
    private LinearLayout layoutPersonalInfo;
    private TextView textTitleHeader;

    private TextView textPlusTard;

    private PinEntryView pinEntry;
    Account account;
    RemoteCard remoteCard;
    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.a_newcodepin);

        layoutBtnBack = (RelativeLayout) findViewById(R.id.RelativeLayoutBtnBack);
        layoutBtnBack.setVisibility(View.VISIBLE);
        layoutBtnBack.setOnClickListener(this);

        layoutBtnInfoPerso = (RelativeLayout) findViewById(R.id.relativeLayoutBtnInfoPerso);
        layoutBtnInfoPerso.setVisibility(View.GONE);

        layoutPersonalInfo = (LinearLayout) findViewById(R.id.linearLayoutPersonalInfo);
        layoutPersonalInfo.setVisibility(View.GONE);

        textTitleHeader = (TextView) findViewById(R.id.textViewTitleHeader);
        textTitleHeader.setVisibility(View.VISIBLE);
        textTitleHeader.setText(R.string.HeadCARTE_U);

        textPlusTard = (TextView) findViewById(R.id.textPlusTard);
        textPlusTard.setOnClickListener(this);
        textPlusTard.setVisibility(View.VISIBLE);

        pinEntry = (PinEntryView) findViewById(R.id.pinEntry);

        // PinEntryView calls this with the entered PIN; it reads account and remoteCard only when
        // it runs, so it sees the values set just below even though it is registered first.
        pinEntry.setOnPinEnteredListener(new PinEntryView.OnPinEnteredListener() {
            @Override
            public void onPinEntered(String pin) {

                Intent i = new Intent(SignUpStep3PINActivity.this, SignUpStep3PIN2Activity.class);
                i.putExtra("AP_PIN",pin);
                i.putExtra("account", account);
                i.putExtra("remoteCard", remoteCard);
                startActivity(i);
                applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
            }
        });

        // Both fields stay null when their extra is missing and are then forwarded as null.
        if(getIntent().hasExtra("account")) {
            account = new Account((HashMap) getIntent().getSerializableExtra("account"));
        }
        if(getIntent().hasExtra("remoteCard")) {
            remoteCard = new RemoteCard((HashMap) getIntent().getSerializableExtra("remoteCard"));
        }
    }


    /**
     * Refresh hooks required by BaseActivity; this screen shows no data they would update, so each
     * is left empty.
     */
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

    /**
     * Both paths out of this screen pass on the account and card as received; only the PIN
     * listener adds AP_PIN.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.textPlusTard:
                // Skipping the PIN sends no AP_PIN extra.
                Intent i = new Intent(this, SignUpStep3Activity.class);
                i.putExtra("account", account);
                i.putExtra("remoteCard", remoteCard);
                startActivity(i);
                applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
                break;
            case R.id.RelativeLayoutBtnBack:
                // Returns to the previous sign-up step through the normal back handling.
                this.onBackPressed();
                break;
        }
    }
}
