/*
 * Last screen of the PIN part of sign-up: it keeps the PIN, account and card it was started with,
 * and on OK passes all three on to SignUpStep3Activity. onCreate must read the extras before
 * onClick can forward them, and each object extra is read back as a HashMap and wrapped in a new
 * Account or RemoteCard.
 */
package fr.tallano.systemeu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import d3.Account;
import model.RemoteCard;

import fr.magasinsu.app.R;

import java.util.HashMap;

import base.BaseActivity;

public class SignUpStep3PIN3Activity extends BaseActivity {

    private RelativeLayout layoutBtnBack;

    private RelativeLayout layoutBtnInfoPerso;
    private LinearLayout layoutPersonalInfo;
    private TextView textTitleHeader;

    private Button btnOk;

    /**
     * Starts empty, so without an AP_PIN extra an empty string rather than null is forwarded.
     */
    private String pin = "";

    Account account;
    RemoteCard remoteCard;

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.a_lastpincodepin);

        layoutBtnBack = (RelativeLayout) findViewById(R.id.RelativeLayoutBtnBack);
        // Hidden on this screen; onClick reacts only to BtnOk, so a tap here would do nothing.
        layoutBtnBack.setVisibility(View.GONE);
        layoutBtnBack.setOnClickListener(this);

        layoutBtnInfoPerso = (RelativeLayout) findViewById(R.id.relativeLayoutBtnInfoPerso);
        layoutBtnInfoPerso.setVisibility(View.GONE);

        layoutPersonalInfo = (LinearLayout) findViewById(R.id.linearLayoutPersonalInfo);
        layoutPersonalInfo.setVisibility(View.GONE);

        textTitleHeader = (TextView) findViewById(R.id.textViewTitleHeader);
        textTitleHeader.setVisibility(View.VISIBLE);
        textTitleHeader.setText(R.string.HeadCARTE_U);

        findViewById(R.id.imageView9).setVisibility(View.GONE);

        btnOk = (Button) findViewById(R.id.BtnOk);
        btnOk.setOnClickListener(this);


        // Each extra is optional; a missing account or remoteCard leaves the field null, and it is
        // then forwarded as null.
        if(getIntent().hasExtra("AP_PIN")) {
            pin = getIntent().getStringExtra("AP_PIN");
        }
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

    @Override
    public void onClick(View v) {

        // Forwards the same three extras under the same keys, so the next step reads them exactly
        // as this one did.
        if (v.getId() == R.id.BtnOk) {
            Intent i = new Intent(this, SignUpStep3Activity.class);
            i.putExtra("AP_PIN",pin);
            i.putExtra("account", account);
            i.putExtra("remoteCard", remoteCard);
            startActivity(i);
            applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
        }
    }

}
