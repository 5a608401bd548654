/*
 * Shows the benefit statement: one row per month with earned, used and savings values, plus the
 * date of the last refresh. onCreate fills the shared header and asks app.fetchBenefitStatement
 * for the signed-in account, passing this activity as listener. The 503 answer inflates one
 * c_month_releve row per data entry into monthsLayout, or shows the empty text when there are
 * none. The personal-info button opens the account screen for a result. A result of 2009 sends the
 * user to the welcome screen and closes this task's activities.
 */
package fr.tallano.systemeu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import b3.CallbackListener;

import d1.TrackingValues;

import fr.magasinsu.app.R;

import java.util.Calendar;

import n2.AppLogger;

import base.BaseActivity;

import o4.ExtraMap;

import z2.AnalyticsTracker;

/**
 * Handles its own clicks and request callbacks; only code 503 is treated as a successful answer.
 */
public class ReleveAvantageActivity extends BaseActivity implements CallbackListener {

    private RelativeLayout backButton;
    private RelativeLayout personalInfoButton;
    private TextView retailNameView;
    private TextView clientNameView;
    private TextView clientBonusView;
    private LinearLayout personalInfoLayout;
    private RelativeLayout separatorLayout;
    private LinearLayout clientBonusLayout;
    private TextView emptyView;
    private LinearLayout monthsLayout;
    private TextView updateDateView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.a_releve_avantage);
        AnalyticsTracker.trackScreen("carte_u::releve_d_avantages", "3");
        this.emptyView = (TextView) this.findViewById(R.id.TextViewReleveEmpty);
        this.backButton = (RelativeLayout) this.findViewById(R.id.RelativeLayoutBtnBack);
        this.backButton.setVisibility(View.VISIBLE);
        this.backButton.setOnClickListener(this);
        this.personalInfoButton = (RelativeLayout) this.findViewById(R.id.relativeLayoutBtnInfoPerso);
        this.personalInfoButton.setVisibility(View.VISIBLE);
        this.personalInfoButton.setOnClickListener(this);
        // Hides this header icon and replaces the header title with the statement label.
        this.findViewById(R.id.imageView9).setVisibility(View.GONE);
        ((TextView)this.findViewById(R.id.textViewTitleHeader)).setText(this.getString(R.string.TextLabelMonReleveAvantageMaj));
        this.clientBonusView = (TextView) this.findViewById(R.id.textViewClientBonusHeader);
        this.clientNameView = (TextView) this.findViewById(R.id.textViewClientNameHeader);
        this.retailNameView = (TextView) this.findViewById(R.id.textViewRetailNameHeader);
        this.personalInfoLayout = (LinearLayout)this.findViewById(R.id.linearLayoutPersonalInfo);
        this.separatorLayout = (RelativeLayout)this.findViewById(R.id.relativeLayoutSeparatorHeader);
        this.clientBonusLayout = (LinearLayout)this.findViewById(R.id.linearLayoutClientBonus);
        this.refreshHeader();
        this.updateDateView = (TextView)this.findViewById(R.id.dateActualisation);
        this.monthsLayout = (LinearLayout)this.findViewById(R.id.listMonthReleve);
        // Requires app.account to be set, since its id is read here. The answer arrives as 503 in
        // onRequestResponse or in onRequestFailed.
        this.app.fetchBenefitStatement(app.account.getAccountId(), this);
    }

    /**
     * Uses the same four header states as the other header screens, chosen from app.account and
     * app.retail, then applies the bonus override below.
     */
    public void refreshHeader() {
        if(this.retailNameView != null && this.clientNameView != null) {
            if (this.app.account != null || this.app.retail != null) {
                this.personalInfoLayout.setVisibility(View.VISIBLE);
                if (this.app.account != null && this.app.retail != null) {
                    this.retailNameView.setText(this.app.retail.getName());
                    this.retailNameView.setVisibility(View.VISIBLE);
                    this.clientNameView.setText(
                            getString(R.string.TxtBienvenue) + " " + this.app.account.getCivility(getApplicationContext()) + " " + Html.fromHtml(this.app.account.getFirstName()) + " " + Html.fromHtml(this.app.account.getLastName())
                    );
                    this.clientNameView.setVisibility(View.VISIBLE);
                    this.clientBonusView.setText(this.app.account.getBonusText());
                    this.clientBonusLayout.setVisibility(View.VISIBLE);
                    this.separatorLayout.setVisibility(View.VISIBLE);
                } else if (this.app.account == null && this.app.retail != null) {
                    this.retailNameView.setText(this.app.retail.getName());
                    this.retailNameView.setVisibility(View.VISIBLE);
                    this.clientNameView.setText("");
                    this.clientNameView.setVisibility(View.INVISIBLE);
                    this.clientBonusView.setText("");
                    this.clientBonusLayout.setVisibility(View.INVISIBLE);
                    this.separatorLayout.setVisibility(View.INVISIBLE);
                } else {
                    this.retailNameView.setText("");
                    this.retailNameView.setVisibility(View.INVISIBLE);
                    this.clientNameView.setText(
                            getString(R.string.TxtBienvenue) + " " + this.app.account.getCivility(getApplicationContext()) + " " + Html.fromHtml(this.app.account.getFirstName()) + " " + Html.fromHtml(this.app.account.getLastName())
                    );
                    this.clientNameView.setVisibility(View.VISIBLE);
                    this.clientBonusView.setText(this.app.account.getBonusText());
                    this.clientBonusLayout.setVisibility(View.VISIBLE);
                    this.separatorLayout.setVisibility(View.VISIBLE);
                }
            } else {
                this.personalInfoLayout.setVisibility(View.GONE);
            }
        }
        // Overrides the earlier visibility: an account with a null bonus hides the bonus and
        // separator even when the store is known.
        if(this.app.account != null) {
            if (this.app.account.getBonus() == null) {
                this.clientBonusLayout.setVisibility(View.INVISIBLE);
                this.separatorLayout.setVisibility(View.INVISIBLE);
            } else {
                this.clientBonusLayout.setVisibility(View.VISIBLE);
                this.separatorLayout.setVisibility(View.VISIBLE);
                this.clientBonusView.setText(this.app.account.getBonusText());
            }
        }
    }

    @Override
    public boolean onRequestResponse(int requestCode, Object responseObject, int extraCode) {
        switch (requestCode){
            case 503:
                ExtraMap params = (ExtraMap)responseObject;
                Object[] data = params.getArray("data");
                // An empty data array shows the empty text and adds no rows, but the update date
                // below is still set.
                if(data.length > 0){
                    this.emptyView.setVisibility(View.GONE);
                    for(int i = 0; i < data.length; ++i) {
                        ExtraMap row = (ExtraMap) data[i];
                        // Rows are inflated without a parent and then appended; monthsLayout is
                        // never cleared, so each 503 answer adds to the rows already shown.
                        View view = LayoutInflater.from(this).inflate(R.layout.c_month_releve, null, false);
                        ((TextView) view.findViewById(R.id.valueMonth)).setText(row.getString("month") + "\n" + row.getString("year"));
                        ((TextView) view.findViewById(R.id.valueGagnes)).setText(row.getString("cu","-"));
                        ((TextView) view.findViewById(R.id.valueUtilises)).setText(row.getString("burn","-"));
                        ((TextView) view.findViewById(R.id.valueEconomies)).setText(row.getString("ri","-"));
                        this.monthsLayout.addView(view);
                    }
                } else {
                    this.emptyView.setVisibility(View.VISIBLE);
                }
                // Falls back to today's date formatted dd/MM/yyyy, with a trailing space, when
                // date_actu is absent.
                String dateActu = params.getString("date_actu",""+ DateFormat.format("dd/MM/yyyy ", Calendar.getInstance()).toString());
                this.updateDateView.setText(getString(R.string.daterelevetxt) + " " + dateActu);
                return true;
        }
        return false;
    }

    @Override
    public void onShoppingListsLoaded() {}

    @Override
    public void onScanDataUpdated() {
    }

    @Override
    public void onListDataUpdated() {}

    @Override
    public void onNewsUpdated() {}

    @Override
    public void onCatalogueUpdated() {}

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.RelativeLayoutBtnBack:
                this.onBackPressed();
                break;
            case R.id.relativeLayoutBtnInfoPerso:
                if (app.hasAccount()) {
                    AnalyticsTracker.trackEvent("9", "header::acces_espaceu", TrackingValues.NavigationSource.navigation);
                    // Request code 21 is the one onActivityResult checks for this screen's result.
                    this.startActivityForResult(new Intent(this, PersonalInformationActivity.class), 21);
                } else {
                    this.startActivity(new Intent(this, WelcomeActivity.class));
                    applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 21) {
            // Only result 2009 from the account screen acts: it opens the welcome screen, and
            // finishAffinity closes this activity and those below it in the same task.
            if(resultCode == 2009){
                this.startActivity(new Intent(this, WelcomeActivity.class));
                applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
                finishAffinity();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestFailed(int requestCode, int errorCode, String errorMessage, int extraCode, Object extra) {
        // Logs the error, removes the loader and shows the server message with an empty title.
        AppLogger.log("debug", errorMessage);
        this.hideProgress();
        this.showMessage("", errorMessage);
    }
}
