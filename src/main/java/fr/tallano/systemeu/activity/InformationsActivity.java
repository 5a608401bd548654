/*
 * Shows the legal information screen, records an analytics screen view on creation, and closes
 * through the back button.
 */
package fr.tallano.systemeu.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import fr.magasinsu.app.R;

import base.BaseActivity;

import z2.AnalyticsTracker;

/**
 * InformationsActivity shows the legal information screen.
 */
public class InformationsActivity extends BaseActivity {
	private RelativeLayout backButtonLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The screen view is recorded once per creation, not on each resume.
		AnalyticsTracker.trackScreen("promotions::mentions-legales::etracts", "13");

		setContentView(R.layout.a_informations);	

		backButtonLayout = (RelativeLayout) findViewById(R.id.RelativeLayoutBtnBack);
		backButtonLayout.setOnClickListener(this);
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

	@Override
	public void onClick(View v) {
		// Only the back button is handled. It takes the same path as the system back key.
		switch (v.getId()) {
		case R.id.RelativeLayoutBtnBack:
			onBackPressed();
			break;
		}
	}
}
