package fr.tallano.systemeu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import fr.magasinsu.app.R;

import base.BaseActivity;

/**
 * Last step of the PIN change: the new PIN was accepted. OK or back returns to MainActivity,
 * dropping the PIN screens above it.
 */
public class EditCodePIN4Activity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_lastpincodepin);

        findViewById(R.id.RelativeLayoutBtnBack).setVisibility(View.GONE);
        findViewById(R.id.relativeLayoutBtnInfoPerso).setVisibility(View.GONE);
        findViewById(R.id.linearLayoutPersonalInfo).setVisibility(View.GONE);
        findViewById(R.id.imageView9).setVisibility(View.GONE);

        TextView titleText = (TextView) findViewById(R.id.textViewTitleHeader);
        titleText.setVisibility(View.VISIBLE);
        titleText.setText(R.string.HeadCARTE_U);

        ((TextView) findViewById(R.id.textPinDone)).setText(R.string.TextPinModifie);
        findViewById(R.id.BtnOk).setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
        applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.BtnOk) {
            onBackPressed();
        }
    }
}
