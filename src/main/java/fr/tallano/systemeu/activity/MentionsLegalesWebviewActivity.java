/*
 * Shows the legal notice as a web page. onCreate reports the screen view, inflates the layout,
 * wires the header back button to this activity's onClick, and loads R.string.URL_MENTIONS_LEGALES
 * into the WebView. The other BaseActivity callbacks are left empty.
 */
package fr.tallano.systemeu.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import fr.magasinsu.app.R;

import base.BaseActivity;

import z2.AnalyticsTracker;

public class MentionsLegalesWebviewActivity extends BaseActivity {

	/**
	 * Kept as a field but only used inside onCreate.
	 */
	private RelativeLayout backButton;

	@Override
	public void onScanDataUpdated() {
	}

	@Override
	public void onListDataUpdated() {
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.RelativeLayoutBtnBack) {
			onBackPressed();
		}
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Send the screen view
		AnalyticsTracker.trackScreen(
				"carte_u::mentions-legales::promotions",
				"3");

		setContentView(R.layout.a_mentions_wv);
		// header
		backButton = (RelativeLayout) findViewById(R.id.RelativeLayoutBtnBack);
		backButton.setOnClickListener(this);

		// body
		WebView webview = (WebView) findViewById(R.id.webview);
		webview.loadUrl(getResources().getString(R.string.URL_MENTIONS_LEGALES));
	}
}
