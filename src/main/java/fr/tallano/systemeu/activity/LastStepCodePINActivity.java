/*
 * Ends the PIN code flow on a screen that has only a header title and an OK button. OK and the
 * back key both lead to onBackPressed, which closes this screen and returns to MainActivity with
 * the activities above it cleared.
 */
package fr.tallano.systemeu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.magasinsu.app.R;

import base.BaseActivity;

/**
 * LastStepCodePINActivity is the final screen of the PIN code flow.
 */
public class LastStepCodePINActivity extends BaseActivity {

	private RelativeLayout backButtonLayout, personalInfoButtonLayout;
	private LinearLayout personalInfoLayout;

	private Button okButton;
	private TextView headerTitle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.a_lastpincodepin);

		// Back button
		backButtonLayout = (RelativeLayout) findViewById(R.id.RelativeLayoutBtnBack);
		// The on-screen back button is hidden. Leaving the screen goes through OK or the system
		// back key, and both reach onBackPressed.
		backButtonLayout.setVisibility(View.GONE);
		backButtonLayout.setOnClickListener(this);

		// Personal info button
		personalInfoButtonLayout = (RelativeLayout) findViewById(R.id.relativeLayoutBtnInfoPerso);
		personalInfoButtonLayout.setVisibility(View.GONE);
		personalInfoLayout = (LinearLayout) findViewById(R.id.linearLayoutPersonalInfo);
		personalInfoLayout.setVisibility(View.GONE);

		// Header title
		headerTitle = (TextView) findViewById(R.id.textViewTitleHeader);
		headerTitle.setVisibility(View.VISIBLE);
		headerTitle.setText(R.string.HeadCARTE_U);

		// Hide the header image
		findViewById(R.id.imageView9).setVisibility(View.GONE);

		// Ok button
		okButton = (Button) findViewById(R.id.BtnOk);
		okButton.setOnClickListener(this);
	}

	/**
	 * super closes this screen first. MainActivity is then started with CLEAR_TOP, so any flow
	 * screens still above it are removed rather than shown on return.
	 */
	@Override
	public void onBackPressed(){
		super.onBackPressed();

		Intent i = new Intent (LastStepCodePINActivity.this, MainActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
		applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.BtnOk:
			// OK takes exactly the same route as the back key.
			onBackPressed();
			break;
		}
	}

	/**
	 * These data-update callbacks from BaseActivity have no effect on this screen.
	 */
	@Override
	public void onCatalogueUpdated() {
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
	public void onShoppingListsLoaded() {
	}

	@Override
	public void refreshHeader() {
	}
}
