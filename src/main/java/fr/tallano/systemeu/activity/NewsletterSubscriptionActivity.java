/*
 * Lets the user switch the two newsletter subscriptions on or off and returns the outcome to the
 * calling activity. onCreate sets both switches from app.account. onBackPressed runs for both the
 * system back key and the header back button, and compares the switches with that same account to
 * decide what to return. The account held by app is only read here; applying any change is left to
 * whoever reads the result.
 */
package fr.tallano.systemeu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import d3.Account;

import fr.magasinsu.app.R;
import fr.tallano.systemeu.component_custom.ListBtnSwitchCustom;

import base.BaseActivity;

public class NewsletterSubscriptionActivity extends BaseActivity {

	private RelativeLayout backButtonLayout, personalInfoButtonLayout;
	private LinearLayout personalInfoLayout;
	private ListBtnSwitchCustom courseSwitch, magasinSwitch;

	@Override
	public void onScanDataUpdated() {

	}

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
	public void onBackPressed() {
		// The result code is always RESULT_OK, so callers tell a change from no change by whether
		// the "account" extra is present.
		Intent intent = new Intent();

		// The returned Account carries only the two newsletter flags; all its other fields keep
		// whatever a freshly constructed Account holds.
		Account newAccount = new Account();
		newAccount.setCourseNewsletter(courseSwitch.getSwitch().isChecked());
		newAccount.setStoreNewsletter(magasinSwitch.getSwitch().isChecked());

		// Only return the account when a subscription changed
		Account currentAccount = app.account;
		if (newAccount.isCourseNewsletter() != currentAccount.isCourseNewsletter() || newAccount.isStoreNewsletter() != currentAccount.isStoreNewsletter())
			intent.putExtra("account", newAccount);

		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.RelativeLayoutBtnBack) {
			onBackPressed();
		} else {
			super.onClick(v);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_newsletter_subscription);

		backButtonLayout = (RelativeLayout) findViewById(R.id.RelativeLayoutBtnBack);
		backButtonLayout.setVisibility(View.VISIBLE);

		personalInfoButtonLayout = (RelativeLayout) findViewById(R.id.relativeLayoutBtnInfoPerso);
		personalInfoButtonLayout.setVisibility(View.GONE);

		personalInfoLayout = (LinearLayout) findViewById(R.id.linearLayoutPersonalInfo);
		personalInfoLayout.setVisibility(View.GONE);

		courseSwitch = (ListBtnSwitchCustom) findViewById(R.id.switchCourse);
		magasinSwitch = (ListBtnSwitchCustom) findViewById(R.id.switchMagasin);

		backButtonLayout.setOnClickListener(this);

		// Both switches read app.account directly, so an account must already be set when this
		// screen opens; onBackPressed compares against that same object.
		courseSwitch.getSwitch().setChecked(app.account.isCourseNewsletter());
		magasinSwitch.getSwitch().setChecked(app.account.isStoreNewsletter());
	}
}
