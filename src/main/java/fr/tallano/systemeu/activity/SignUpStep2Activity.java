/*
 * Second sign-up step, asking whether the user already holds a card. Yes opens
 * SignUpStep3CardActivity and No opens SignUpStep3Activity, each with the Account rebuilt from the
 * "account" extra. onCreate registers this activity as click listener only on back, Yes and No,
 * while onClick also has branches for the forgot, login and skip ids.
 */
package fr.tallano.systemeu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import d1.TrackingValues.NavigationSource;

import d3.Account;

import fr.magasinsu.app.R;

import java.util.HashMap;

import base.BaseActivity;

import z2.AnalyticsTracker;

public class SignUpStep2Activity extends BaseActivity {

    private RelativeLayout backButtonLayout;
    private RelativeLayout infoPersoButtonLayout;
    private LinearLayout personalInfoLayout;

    private Button yesButton;
    private Button noButton;

    /**
     * Rebuilt in onCreate from the previous step's extra. It stays null when the extra is absent
     * and is then forwarded as null to either third step.
     */
    Account account;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.a_signup_step2);

        // Tracking
        AnalyticsTracker.trackScreen("espace_u::creation_compte::etape2_carte", "11");

        backButtonLayout = findViewById(R.id.RelativeLayoutBtnBack);
        backButtonLayout.setVisibility(View.VISIBLE);
        backButtonLayout.setOnClickListener(this);

        infoPersoButtonLayout = findViewById(R.id.relativeLayoutBtnInfoPerso);
        infoPersoButtonLayout.setVisibility(View.GONE);

        personalInfoLayout = findViewById(R.id.linearLayoutPersonalInfo);
        personalInfoLayout.setVisibility(View.GONE);

        yesButton = findViewById(R.id.BtnYes);
        yesButton.setOnClickListener(this);

        noButton = findViewById(R.id.BtnNo);
        noButton.setOnClickListener(this);

        if (getIntent().hasExtra("account")) {
            // The extra is read as a raw HashMap and wrapped in a new Account, and the next steps
            // receive that new instance.
            account = new Account((HashMap)getIntent().getSerializableExtra("account"));
        }

    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.RelativeLayoutBtnBack:
                onBackPressed();
                break;
            case R.id.textForgot:
                intent = new Intent(this, ForgotPasswordActivity.class);
                startActivity(intent);
                applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
                break;
            // Unlike the first step, login opens here without finishing this screen, so going back
            // returns to it.
            case R.id.textLogin:
                intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
                applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
                break;
            // Unlike the skip in the first step, no CLEAR_TOP flag is set, so the intent carries
            // only the guest extra.
            case R.id.textSkip:
                intent = new Intent(this, MainActivity.class);
                intent.putExtra("guest", true);
                startActivity(intent);
                applyTransition(0, 0);
                break;
            // Both answers send a distinct tracking event first, then pass the same account to
            // their own third step.
            case R.id.BtnYes:
                // Tracking
                AnalyticsTracker.trackEvent("11", "creation_compte::etape2::carteu_oui", NavigationSource.navigation);

                intent = new Intent(this, SignUpStep3CardActivity.class);
                intent.putExtra("account", account);
                startActivity(intent);
                applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
                break;
            case R.id.BtnNo:
                // Tracking
                AnalyticsTracker.trackEvent("11", "creation_compte::etape2::carteu_non", NavigationSource.navigation);

                intent = new Intent(this, SignUpStep3Activity.class);
                intent.putExtra("account", account);
                startActivity(intent);
                applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
                break;
        }
    }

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
