/*
 * Shows one web page: it lays out a_perso_data_wv, loads the cookies URL from resources into the
 * web view, and sends its back button through onClick to the normal back behaviour.
 */
package fr.tallano.systemeu.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import fr.magasinsu.app.R;

import base.BaseActivity;

/**
 * Shows the page at R.string.URL_COOKIES. Only the back button is wired.
 */
public class CookiesWebViewActivity extends BaseActivity {

	RelativeLayout backButtonLayout;

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.RelativeLayoutBtnBack) {
			onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_perso_data_wv);

		backButtonLayout = (RelativeLayout) findViewById(R.id.RelativeLayoutBtnBack);
		// The activity itself is the click listener, so onClick has to check the view id before
		// acting.
		backButtonLayout.setOnClickListener(this);

		WebView webview = (WebView) findViewById(R.id.webview);
		webview.loadUrl(getResources().getString(R.string.URL_COOKIES));
	}

}
