/*
 * Shows an offers page in a web view with JavaScript enabled and sends some links to an outside
 * handler. The static start helper opens this screen only when the network is available and passes
 * the page address as "URL_OFFERS"; without a network it shows an error message instead. onCreate
 * loads that address, shows a progress indicator and registers a data callback with the
 * application. The web view client hides the progress when a page finishes loading, and for each
 * link either hands it to NotificationUtils.openLink or lets the web view load it. When the
 * callback gets a response, it reloads the web view with the "url" entry of the returned ExtraMap,
 * or with the original address if that entry is missing.
 */
package fr.tallano.systemeu.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import b3.CallbackListener;

import fr.magasinsu.app.R;

import java.util.ArrayList;

import base.BaseActivity;
import o4.ExtraMap;

import t2.DeviceUtils;

import z2.AppUtils;
import z2.NotificationUtils;

public class OffersWebviewActivity extends BaseActivity {

	private WebView webView;

	private ArrayList<String> allowedHosts;
	/**
	 * Links are matched against this host by substring anywhere in the link, not only in the host
	 * part; the same applies to the listed hosts below.
	 */
	private String externalHost = "open-external.couponnetwork.fr";

	private CallbackListener createDataCallback() {
		return new CallbackListener() {
			@Override
			public void onRequestFailed(int requestCode, int status, String errorMessage, int extraCode, Object data) {
				hideProgress();
			}

			@Override
			public boolean onRequestResponse(int requestCode, Object data, int extraCode) {
				ExtraMap extras = (ExtraMap) data;
				webView.loadUrl(extras.getString("url", getIntent().getStringExtra("URL_OFFERS")));
				return false;
			}
		};
	}

	private WebViewClient createWebViewClient() {
		return new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				hideProgress();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links to the external redirect host or to a listed host are opened outside the web view
				if (url.contains(externalHost)  ) {
					Uri uri = Uri.parse(url);
					// getQueryParameter returns the percent-decoded value of the url parameter. If
					// that value is missing or empty, the link falls through to the default
					// handling and loads inside the web view, and the listed hosts are not checked
					// for it.
					String newUrl = uri.getQueryParameter("url");
					if (newUrl != null && !newUrl.isEmpty()) {
						NotificationUtils.openLink(OffersWebviewActivity.this, newUrl);
						return true;
					}
				} else {
					for (String s : allowedHosts) {
						if (url.contains(s)) {
							NotificationUtils.openLink(OffersWebviewActivity.this, url);
							return true;
						}
					}
				}

				return super.shouldOverrideUrlLoading(view, url);
			}
		};
	}

	public static void start(BaseActivity activity, String offersURL) {
		if (AppUtils.isNetworkAvailable(activity)) {
			Intent intent = new Intent(activity, OffersWebviewActivity.class);
			intent.putExtra("URL_OFFERS", offersURL);
			activity.startActivity(intent);
		} else {
			activity.showMessage("", activity.getString(R.string.errorNoNetworkSplash));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_webview_offers);


		allowedHosts = DeviceUtils.getExternalHosts();

		initLayout();

		findViewById(R.id.BtnBack).setOnClickListener(this);

		webView = findViewById(R.id.webview_offers);
		webView.setBackgroundColor(getResources().getColor(R.color.colorBackground));
		webView.getSettings().setJavaScriptEnabled(true); // enable javascript
		webView.setWebViewClient(createWebViewClient());

		// Hidden again by onPageFinished or by the data callback's onRequestFailed.
		showProgress();

		webView.loadUrl(getIntent().getStringExtra("URL_OFFERS"));
		app.setDataCallback(createDataCallback());
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.BtnBack) {
			finish();
		}
	}
}
