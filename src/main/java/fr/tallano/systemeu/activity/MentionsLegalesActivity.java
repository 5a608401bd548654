/*
 * Shows the legal notice text, turns one phrase inside it into a link that opens the terms URL,
 * and reports a screen view when the screen is created. The header back button goes through
 * onClick to onBackPressed, and the other BaseActivity callbacks are left empty.
 */
package fr.tallano.systemeu.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import fr.magasinsu.app.R;

import base.BaseActivity;

import compat.ColorUtils;

import z2.AnalyticsTracker;

/**
 * Activité qui affiche les mentions légales
 */
public class MentionsLegalesActivity extends BaseActivity {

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

        setContentView(R.layout.a_mentions);
        findViewById(R.id.RelativeLayoutBtnBack).setOnClickListener(this);

        // The span is set on a copy of the resource text, and the TextView receives that copy, so
        // the link exists only in this displayed string.
        SpannableString cgu = new SpannableString(getString(R.string.txtMentionsLegalesContent));
        ClickableSpan clickableSpan = new ClickableSpan() {

            // Opens R.string.Url_CGU with a generic ACTION_VIEW intent, so whatever app handles
            // that URL is chosen by the system.
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.Url_CGU))));
            }

            @Override
            public void updateDrawState(TextPaint textPaint) {
                // The default link styling is applied first, then colour and underline are forced
                // so the link reads the same on every theme.
                super.updateDrawState(textPaint);
                textPaint.setColor(ColorUtils.getColor(app, R.color.colorblueDark));
                textPaint.setUnderlineText(true);
            }
        };
        // The start is found by searching the same resource string for the phrase "voir les
        // conditions".
        int start = getString(R.string.txtMentionsLegalesContent).indexOf("voir les conditions");
        // The link always covers a fixed 57 characters from that start.
        int end = 57 + start;
        cgu.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView cguTextView = (TextView) findViewById(R.id.textViewCGU);
        cguTextView.setText(cgu);
        // Without LinkMovementMethod, taps on the span would not reach its onClick.
        cguTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
