/*
 * Opens a catalogue URL in a WebView with JavaScript enabled. startCatalog is the entry point: it
 * starts this screen with the URL under "URL_CATALOG" only when the network is available, and
 * otherwise shows the no-network message. The progress indicator shown in onCreate is hidden when
 * a page finishes loading. Navigation stays in the view, except for YouTube links, which are
 * dropped.
 */
package fr.tallano.systemeu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fr.magasinsu.app.R;

import base.BaseActivity;

import z2.AppUtils;

public class CatalogWebviewActivity extends BaseActivity {
    private WebView webView;


    public static void startCatalog(BaseActivity ctx, String catalogUrl) {
        if(AppUtils.isNetworkAvailable(ctx)) {
            Intent intent = new Intent(ctx, CatalogWebviewActivity.class);
            intent.putExtra("URL_CATALOG",catalogUrl);
            ctx.startActivity(intent);
        }else {
            ctx.showMessage("", ctx.getString(R.string.errorNoNetworkSplash));
        }
    }

    @Override
    public void onClick(View v) {
        // The base handler runs first, then the back button closes the screen.
        super.onClick(v);

        switch (v.getId()){
            case R.id.BtnBack:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_webview_catalog);
        initLayout();

        findViewById(R.id.BtnBack).setOnClickListener(this);


        webView = findViewById(R.id.webview_catalog);
        webView.setBackgroundColor(getResources().getColor(R.color.colorBackground));
        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(createWebViewClient());
        
        // Hidden again in onPageFinished of the client created below.
        showProgress();

        String url= getIntent().getStringExtra("URL_CATALOG");
        webView.loadUrl(url);
    }


    private WebViewClient createWebViewClient() {
        return new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                hideProgress();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true without loading cancels the navigation, so links starting with
                // either YouTube prefix do nothing.
                if(url.startsWith("https://m.youtube")){
                    return true;
                }
                if(url.startsWith("https://www.youtube.com/")){
                    return true;
                }
                // Any other URL is loaded into this same view, so navigation never leaves the
                // screen.
                view.loadUrl(url);
                return true ;
            }
        };
    }
}
