/*
 * Displays the account's card full screen with its formatted number and barcode, keeping the
 * screen on at full brightness for scanning. onCreate shows the best barcode image available
 * locally and then requests a fresh one. onRequestResponse decodes the returned bytes, stores them
 * in app.card, saves them and replaces the image. Closing through the close view or back returns
 * result code 2001.
 */
package fr.tallano.systemeu.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import b3.CallbackListener;

import fr.magasinsu.app.R;

import base.BaseActivity;

import o4.ExtraMap;

import z2.AnalyticsTracker;
import z2.AppUtils;

public class CardLandActivity extends BaseActivity implements CallbackListener {



    @Override
    public void onRequestFailed(int requestCode, int statusCode, String message, int extraCode, Object extra) {

    }

    @Override
    public boolean onRequestResponse(int requestCode, Object response, int extraCode) {
        // 408: barcode image request
        if(requestCode == 408) {
            // The bytes are saved before display, so the next opening shows them from app.card
            // before a new response arrives. If they cannot be decoded, decodeByteArray returns
            // null and the image is cleared.
            byte[] barcodeByte = ((ExtraMap)response).getBytes("barcode");
            if(barcodeByte != null){
                Bitmap barcodeBmp = BitmapFactory.decodeByteArray(barcodeByte, 0, barcodeByte.length);
                app.card = barcodeByte;
                app.saveCard();
                ((ImageView) findViewById(R.id.imageViewBarcode)).setImageBitmap(barcodeBmp);

            }
        }
        return false;
    }

    private void closeActivity(View v) {
        onBackPressed();
    }

    /**
     * super.onBackPressed is not called; the result code is set and the screen finishes directly.
     */
    @Override
    public void onBackPressed() {
        setResult(2001);
        finish();
    }

    @Override
    public void onClick(View v) {

        super.onClick(v);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsTracker.trackScreen("carte_u::affichage", "3");

        setContentView(R.layout.card_activity_land);

        findViewById(R.id.tv_closed).setOnClickListener((v -> closeActivity(v)));
        getWindow().setStatusBarColor(getColor(R.color.white));
        getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR );
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowManager.LayoutParams layout = getWindow().getAttributes();
        // 1F is the maximum window brightness, and it applies only while this window is shown.
        layout.screenBrightness = 1F;
        getWindow().setAttributes(layout);
        // Loads the stored barcode bytes into app.card before they are read below.
        app.loadCard();

        ((TextView) findViewById(R.id.textViewBarcode)).setText(AppUtils.formatCardNumber(app.account.getCard().getCardNumber()));
        ((ImageView) findViewById(R.id.imageViewBarcode)).setImageBitmap(app.account.getBarcodeBitmap());
        // Three sources are applied in turn, and each later non-null one overwrites the image: the
        // account's bitmap, the card's barcode image, then the cached app.card bytes. Only the
        // last two are guarded; the lines above assume app.account and its card are set.
        try {
            if(app.account.getCard().getBarcodeImage() != null)
                ((ImageView) findViewById(R.id.imageViewBarcode)).setImageBitmap(app.account.getCard().getBarcodeImage());
        }catch (Exception exp){
            exp.printStackTrace();
        }

        try {
            if(app.card != null)
                ((ImageView) findViewById(R.id.imageViewBarcode)).setImageBitmap(BitmapFactory.decodeByteArray(app.card, 0, app.card.length));
        }catch (Exception exp){
            exp.printStackTrace();
        }

        // The barcode is requested every time the screen opens. The response is handled in
        // onRequestResponse.
        app.requestBarcode(app.account.getCard().getCardNumber(), this);
    }
}
