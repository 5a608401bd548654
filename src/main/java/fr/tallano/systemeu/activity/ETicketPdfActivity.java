/*
 * Shows a list of ticket images one at a time in a WebView, with a title per ticket from a
 * parallel headers array. `start` checks the network, then launches the screen with both arrays as
 * extras. `onCreate` reads them and shows the first ticket. The index `_iPdfNumber` is shared by
 * the display, the Back/Next buttons and the download button. A download asks for the PDF form of
 * the current URL through `DownloadManager`, then polls its status on the main thread every 500 ms
 * until it succeeds, fails or the activity finishes.
 */
package fr.tallano.systemeu.activity;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import fr.magasinsu.app.R;

import java.util.Calendar;

import base.BaseActivity;

import z2.AppUtils;
import z2.StoragePermission;

public class ETicketPdfActivity extends BaseActivity {
    /**
     * Parallel arrays read at the same index `_iPdfNumber`, so `_taHeaders` must hold at least as
     * many entries as `_taUrls`.
     */
    private String[] _taUrls;
    private String[] _taHeaders;

    /**
     * Index of the ticket on screen, starting at 0; it stays within `0.._taUrls.length-1` only
     * because `updateNavButtons` disables Back at the first entry and Next at the last.
     */
    private int _iPdfNumber = 0;


    private WebView _wView;
    private Button _btnNext;
    private Button _btnBack;

    /**
     * When no network is available only an error message is shown and nothing is launched; the
     * extra keys "urls" and "headers" must match the ones `onCreate` reads.
     */
    public static void start(final BaseActivity pActivity, final String[] pTaUrls, final String[] pTaHeaders) {
        if (AppUtils.isNetworkAvailable(pActivity)) {
            final Intent intent = new Intent(pActivity, ETicketPdfActivity.class);
            intent.putExtra("urls", pTaUrls);
            intent.putExtra("headers", pTaHeaders);
            pActivity.startActivity(intent);
        } else {
            pActivity.showMessage("", pActivity.getString(R.string.errorNoNetwork));
        }
    }

    /**
     * Met à jour le titre en fonction du document affiché, puis charge son image.
     */
    private void displayCurrentTicket() {
        ((TextView)findViewById(R.id.textViewTitle)).setText(_taHeaders[_iPdfNumber]);
        loadTicketImage();
    }


    /**
     * Sets the inherited `loadingTimeout` to 45000 before `showProgress`, then renders the current
     * URL as an image filling an inline HTML page; the progress indicator started here is ended by
     * the client's `onPageFinished`.
     */
    private void loadTicketImage()
    {
        loadingTimeout = 45000;
        showProgress();
        _wView.invalidate();
        _wView.getSettings().setJavaScriptEnabled(true);
        _wView.getSettings().setSupportZoom(true);
        _wView.getSettings().setDisplayZoomControls(false);
        _wView.getSettings().setBuiltInZoomControls(true);
        // The URL is HTML-escaped so characters such as `&` or `"` stay inside the `src`
        // attribute, e.g. `a?x=1&y=2` becomes `a?x=1&amp;y=2`.
        String data = "<!DOCTYPE html>\n" +
                "<html>\n" +
                "<body>\n" +
                "<img src=\""+TextUtils.htmlEncode(_taUrls[_iPdfNumber])+"\" alt=\"Girl in a jacket\" width=\"100%\" height=\"100%\">\n\n" +
                "</body>\n" +
                "</html>";

        _wView.setVisibility(View.VISIBLE);

        _wView.loadData(data, "text/html", "utf-8");
        // A new client replaces the previous one on every call; only its `onPageFinished` matters,
        // as that hides the progress shown above.
        _wView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                hideProgress();
            }
        });
    }

    /**
     * The three checks cover first, last and middle positions; for 3 tickets, index 0 gives Back
     * off/Next on, 1 gives both on, 2 gives Back on/Next off. With one ticket the first two checks
     * both match and the second wins, but `onCreate` hides both buttons in that case.
     */
    private void updateNavButtons() {
        if (_iPdfNumber==0) {
            _btnBack.setEnabled(false);
            _btnNext.setEnabled(true);
        }
        if (_iPdfNumber==_taUrls.length-1) {
            _btnBack.setEnabled(true);
            _btnNext.setEnabled(false);
        }
        if (_iPdfNumber>0 && _iPdfNumber<_taUrls.length-1) {
            _btnBack.setEnabled(true);
            _btnNext.setEnabled(true);
        }

    }


    /**
     * Runs only when `StoragePermission.checkStoragePermission` returns true; otherwise nothing
     * happens here and `onRequestPermissionsResult` calls this again once permission is granted.
     */
    public void downloadPdf(String pSUrl, String pSTitle) {

        if (StoragePermission.checkStoragePermission(this)) {
            // Every `show.png` in the URL is swapped for `show.pdf`; a URL without it is requested
            // unchanged.
            pSUrl = pSUrl.replace("show.png", "show.pdf");
            pSTitle = pSTitle.replaceAll( " " , "_");
            pSTitle = pSTitle.replace("/","_");
            pSTitle = pSTitle.replace("(","");
            pSTitle = pSTitle.replace(")","");
            // Builds a file name, e.g. `Caisse 2/A (centre)` becomes `Caisse_2_A_centre`, then
            // `Caisse_2_a_centre`; an empty title makes `substring(0,1)` throw
            // `StringIndexOutOfBoundsException`.
            pSTitle = pSTitle.substring(0,1).toUpperCase()+pSTitle.substring(1).toLowerCase();


            // The `yyMMddHHmmss` suffix gives each download of the same ticket a distinct name,
            // down to the second.
            String timestamp = AppUtils.formatDate(Calendar.getInstance().getTime(), "yyMMddHHmmss" );
            pSTitle = pSTitle+"_"+timestamp+".pdf";

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(pSUrl));

            request.setTitle(pSTitle);
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, pSTitle);

            final DownloadManager manager = (DownloadManager) this.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();
            manager.query(query).close();

            request.setMimeType("application/pdf");
            request.allowScanningByMediaScanner();
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);

            // The network is checked after the request is built; when offline an error is shown
            // and nothing is enqueued.
            if(!AppUtils.isNetworkAvailable(this)) {
                showMessage("", getString(R.string.errorNoNetwork));
                return;
            }

            // This id is the only link between the enqueued download and the polling `Runnable`
            // below.
            final long id = manager.enqueue(request);

            // Attend que le téléchargement se termine (succès ou échec)
            new Handler(Looper.getMainLooper()).post(new Runnable() {
            // The flag lives in the `Runnable` instance, which reposts itself, so its value
            // carries over from one poll to the next.
            boolean isRun = true;
            // Each poll reads the status of this download only. Success or failure shows a message
            // and stops polling; any other status (pending, running, paused) falls to `default`.
            // An empty cursor also changes nothing, so polling continues.
            public void run() {

                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(id);
                final Cursor c = manager.query(query);

                if (c.moveToFirst()) {
                    int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));

                    switch (status) {
                        case DownloadManager.STATUS_SUCCESSFUL:
                            showMessage("", getString(R.string.txtDownloadReceiptSuccess));
                            isRun = false;
                            break;
                        case DownloadManager.STATUS_FAILED:
                        case DownloadManager.ERROR_CANNOT_RESUME:
                        case DownloadManager.ERROR_UNKNOWN:
                        case DownloadManager.ERROR_FILE_ERROR:
                        case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                            showMessage("", getString(R.string.txtDownloadReceiptFailed));
                            isRun = false;
                            break;
                        default:
                            break;
                    }
                }

                // The cursor is closed on every tick before the next poll is scheduled.
                c.close();
                // Polling repeats every 500 ms until a final status is seen or the activity is
                // finishing, so no message is shown after the screen is left.
                if (isRun && !isFinishing()) {
                    new Handler(Looper.getMainLooper()).postDelayed(this, 500);
                }
            }
            });
        }
    }

    /**
     * Back/Next change the index first, then redraw and refresh the buttons; the index stays in
     * range only because each button is disabled at its end of the list.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageViewBack:
                onBackPressed();
                break;

            case R.id.btnLoadPdf:
                downloadPdf(_taUrls[_iPdfNumber], _taHeaders[_iPdfNumber]);
                break;
            case R.id.btnBackPdf:
                _iPdfNumber--;
                displayCurrentTicket();
                updateNavButtons();
                break;
            case R.id.btnNextPdf:
                _iPdfNumber++;
                displayCurrentTicket();
                updateNavButtons();
                break;

        }
    }

    /**
     * Back starts disabled because the index starts at 0. `_wView` must be assigned before
     * `displayCurrentTicket`, because `loadTicketImage` uses it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_e_ticket_pdf);

        _taUrls    = getIntent().getStringArrayExtra("urls");
        _taHeaders = getIntent().getStringArrayExtra("headers");

        findViewById(R.id.imageViewBack).setOnClickListener(this);
        findViewById(R.id.btnLoadPdf).setOnClickListener(this);
        _btnBack = findViewById(R.id.btnBackPdf);
        _btnNext = findViewById(R.id.btnNextPdf);
        _btnBack.setOnClickListener(this);
        _btnNext.setOnClickListener(this);

        _btnBack.setEnabled(false);

        // With exactly one URL both navigation buttons are hidden; otherwise Next keeps its
        // enabled state and Back stays disabled until the user moves forward.
        if (_taUrls.length==1) {
            _btnBack.setVisibility(View.GONE);
            _btnNext.setVisibility(View.GONE);
        }
        else{
            _btnBack.setVisibility(View.VISIBLE);
            _btnNext.setVisibility(View.VISIBLE);
        }

        ((TextView)findViewById(R.id.textViewTitle)).setText(_taHeaders[_iPdfNumber]);
        _wView = findViewById(R.id.webView);

        displayCurrentTicket();
    }

    /**
     * When the request code is 17 and storage permission is now held, the download of the current
     * ticket is retried; every other result goes to `BaseActivity`.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (17 == requestCode && StoragePermission.hasStoragePermission(this)) {
            downloadPdf(_taUrls[_iPdfNumber], _taHeaders[_iPdfNumber]);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
