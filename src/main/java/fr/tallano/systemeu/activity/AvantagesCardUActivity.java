/*
 * Shows a fixed card-benefits web page in a WebView, always fetched from the network because
 * caching is turned off. Links to the domain named by tallano_domain load inside the view. Every
 * other link is handed to NotificationUtils.openLink, and the view does not follow it.
 */
package fr.tallano.systemeu.activity;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fr.magasinsu.app.R;

import base.BaseActivity;

import z2.NotificationUtils;

public class AvantagesCardUActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.avantages_u_activity);
        initLayout();
        WebView webView = findViewById(R.id.webViewAvantages);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only a link whose host is the tallano_domain stays here.
                // Any other link opens in the external browser and is not loaded here.
                if(getString(R.string.tallano_domain).equals(Uri.parse(url).getHost())){
                    return false ;
                }

                // For a URL with no host, getHost returns null, which fails the equality above, so
                // that URL also goes outside.
                NotificationUtils.openLink(AvantagesCardUActivity.this, url);
                return true;
            }
        });

        WebSettings webSettings = webView.getSettings();
        // LOAD_NO_CACHE makes each load skip the WebView cache, so the page always reflects the
        // server's current content.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.loadUrl("https://m.retailer.example/redirect/url/2");

    }

    /**
     * BaseActivity callbacks with no effect on this screen.
     */
    @Override
    public void onScanDataUpdated() {

    }

    @Override
    public void onCatalogueUpdated() {

    }

    @Override
    public void onListDataUpdated() {

    }

    @Override
    public void onShoppingListsLoaded() {

    }

    @Override
    public void onNewsUpdated() {

    }

    @Override
    public void refreshHeader() {

    }
}
