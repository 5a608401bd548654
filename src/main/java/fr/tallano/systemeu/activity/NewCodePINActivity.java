/*
 * Collects a new PIN as the first step of PIN creation and passes it on to the confirmation
 * screen. onCreate records the screen view and sets up the shared header: it shows the back button
 * and the title, and hides the personal-info elements. It then registers a listener on the PIN
 * entry view, which starts ConfirmCodePINActivity with the entered PIN in the "AP_PIN" extra. The
 * data-update callbacks inherited from BaseActivity are left empty, so this screen does nothing
 * when those notifications arrive.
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

import z2.AnalyticsTracker;

public class NewCodePINActivity extends BaseActivity {

	private PinEntryView pinEntryView;
	private RelativeLayout backButtonLayout, personalInfoButtonLayout;
	private TextView titleView;
	private LinearLayout personalInfoLayout;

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
	public void onShoppingListsLoaded() {

	}

	@Override
	public void refreshHeader() {

	}

	@Override
	public void onClick(View v) {
		// Only the header back button is handled here; clicks from any other view registered with
		// this listener are ignored, and super is not called.
		if (v.getId() == R.id.RelativeLayoutBtnBack) {
			onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_newcodepin);

		AnalyticsTracker
				.trackScreen("carte_u::pinu::creer", "3");

		backButtonLayout = (RelativeLayout) findViewById(R.id.RelativeLayoutBtnBack);
		backButtonLayout.setVisibility(View.VISIBLE);
		backButtonLayout.setOnClickListener(this);

		personalInfoButtonLayout = (RelativeLayout) findViewById(R.id.relativeLayoutBtnInfoPerso);
		personalInfoButtonLayout.setVisibility(View.GONE);

		personalInfoLayout = (LinearLayout) findViewById(R.id.linearLayoutPersonalInfo);
		personalInfoLayout.setVisibility(View.GONE);

		titleView = (TextView) findViewById(R.id.textViewTitleHeader);
		titleView.setVisibility(View.VISIBLE);
		titleView.setText(R.string.HeadCARTE_U);

		findViewById(R.id.imageView9).setVisibility(View.GONE);

		pinEntryView = (PinEntryView) findViewById(R.id.pinEntry);
		pinEntryView
				.setOnPinEnteredListener(new PinEntryView.OnPinEnteredListener() {
					// This activity is not finished after it starts the confirmation screen, so it
					// stays below that screen in the back stack.
					@Override
					public void onPinEntered(String pin) {
						// The entered PIN is passed on to the confirmation screen
						Intent intent = new Intent(NewCodePINActivity.this,
								ConfirmCodePINActivity.class);
						intent.putExtra("AP_PIN", pin);
						startActivity(intent);
						applyTransition(R.anim.translate_right_1,
								R.anim.translate_right_2);
					}
				});
	}
}
