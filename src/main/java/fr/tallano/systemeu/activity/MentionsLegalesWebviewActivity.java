package fr.tallano.systemeu.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import fr.magasinsu.app.R;

import base.BaseActivity;

import utils.AnalyticsTracker;

public class MentionsLegalesWebviewActivity extends BaseActivity {

	private RelativeLayout backButton;

	@Override
	public void onDataRefreshed() {
	}

	@Override
	public void onDataCleared() {
	}

	@Override
	public void onClick(View arg0) {
		// Only the header back button is handled; other clicks are ignored.
		if (arg0.getId() == R.id.RelativeLayoutBtnBack) {
			onBackPressed();
		}
	}

	@Override
	public void onNetworkRestored() {
	}

	@Override
	public void onNetworkLost() {
	}

	@Override
	public void onSessionExpired() {
	}

	@Override
	public void onSessionRestored() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Send the screen view
		AnalyticsTracker.trackPage(
				"carte_u::mentions-legales::promotions",
				"3");

		setContentView(R.layout.a_mentions_wv);
		// header
		backButton = (RelativeLayout) findViewById(R.id.RelativeLayoutBtnBack);
		backButton.setOnClickListener(this);

		// body
		WebView webview = (WebView) findViewById(R.id.webview);
		// The page address comes from the URL_MENTIONS_LEGALES string resource; the screen shows
		// nothing else.
		webview.loadUrl(getResources().getString(R.string.URL_MENTIONS_LEGALES));
	}
}
