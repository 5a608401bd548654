/*
 * Second step of the PIN change: the user types the new PIN, which is passed on together with the
 * old PIN received as `AP_OLD_PIN` to the confirmation screen. The header shows only the back
 * button and the title; the info elements are hidden. The back button is the only click handled,
 * and the `BaseActivity` update callbacks are left empty.
 */
package fr.tallano.systemeu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.magasinsu.app.R;
import fr.tallano.systemeu.component_custom.PinEntryView;

import base.BaseActivity;

public class EditCodePIN2Activity extends BaseActivity {

    private RelativeLayout backLayout;
    private RelativeLayout infoPersoLayout;
    private LinearLayout personalInfoLayout;
    private TextView titleText;
    private PinEntryView pinEntry;

    /**
     * Only the back layout is registered with this listener, so the switch handles just that id.
     */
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
        setContentView(R.layout.a_editcodepin2);
        backLayout = (RelativeLayout) findViewById(R.id.RelativeLayoutBtnBack);
        backLayout.setVisibility(View.VISIBLE);
        backLayout.setOnClickListener(this);

        infoPersoLayout = (RelativeLayout) findViewById(R.id.relativeLayoutBtnInfoPerso);
        infoPersoLayout.setVisibility(View.GONE);

        personalInfoLayout = (LinearLayout) findViewById(R.id.linearLayoutPersonalInfo);
        personalInfoLayout.setVisibility(View.GONE);

        findViewById(R.id.imageView9).setVisibility(View.GONE);

        titleText = (TextView) findViewById(R.id.textViewTitleHeader);
        titleText.setText(R.string.HeadCARTE_U);

        pinEntry = (PinEntryView) findViewById(R.id.pinEntry);
        // Each complete PIN starts `EditCodePIN3Activity` with the new PIN as `AP_PIN` and the old
        // PIN passed through unchanged. This activity is not finished, so going back from step 3
        // returns here.
        pinEntry.setOnPinEnteredListener(new PinEntryView.OnPinEnteredListener() {
            @Override
            public void onPinEntered(String pin) {
                Intent myIntent = new Intent(EditCodePIN2Activity.this, EditCodePIN3Activity.class);
                myIntent.putExtra("AP_PIN", pin);
                myIntent.putExtra("AP_OLD_PIN", getIntent().getStringExtra("AP_OLD_PIN"));
                myIntent.putExtra("AP_PIN", pin);

                startActivity(myIntent);
                // Animation
                applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
            }
        });

    }

    /**
     * Header and data refresh callbacks from `BaseActivity`; this screen shows no such data, so
     * each one does nothing.
     */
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
