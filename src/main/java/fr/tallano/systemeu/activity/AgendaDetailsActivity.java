/*
 * Shows one agenda entry, passed as a serialized HashMap in the "agenda" extra, and lets the user
 * switch its reminder on or off. onCreate wires the header buttons and fills the account and store
 * header through updateHeader. bindAgenda then fills the dates, image, title and description and
 * attaches the checkbox listener. That listener records the choice on the item and in the
 * application, then schedules or cancels the alarm. onBackPressed uses the pending notification id
 * captured in onCreate to decide whether to fall back to WelcomeActivity.
 */
package fr.tallano.systemeu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import b3.CallbackListener;

import d1.TrackingValues;

import d3.AlarmItem;

import fr.magasinsu.app.R;
import fr.tallano.systemeu.SystemeUApplication;
import fr.tallano.systemeu.component_custom.ButtonCustom;
import fr.tallano.systemeu.component_custom.TallanoCheckBox;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import n2.AppLogger;

import base.BaseActivity;

import z2.AnalyticsTracker;

public class AgendaDetailsActivity extends BaseActivity implements CallbackListener {
    /**
     * Built in onCreate; onClick reads its id and label for the stores screen, so it must be set
     * before any click.
     */
    AlarmItem agenda ;
    private TallanoCheckBox newsCheckBox;
    private TextView newsDate, newsTitle, newsDescription, notifiedText;
    private ImageView newsImage;
    private TextView retailNameHeader, clientNameHeader, clientBonusHeader;
    private LinearLayout personalInfoLayout, clientBonusLayout;
    private RelativeLayout separatorHeader, backButton, infoPersoButton;
    /**
     * Copy of app.pendingNotificationId taken in onCreate. -1 means no pending id was set; any
     * other value makes onBackPressed open WelcomeActivity when there is no account.
     */
    private int previousState = -1;
    private ButtonCustom visitStoresButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_agenda_details);

        backButton = findViewById(R.id.RelativeLayoutBtnBack);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);

        infoPersoButton = findViewById(R.id.relativeLayoutBtnInfoPerso);
        infoPersoButton.setVisibility(View.VISIBLE);
        infoPersoButton.setOnClickListener(this);

        findViewById(R.id.imageView9).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.textViewTitleHeader)).setText(getString(R.string.monoffre));

        this.clientBonusHeader = this.findViewById(R.id.textViewClientBonusHeader);
        this.clientNameHeader = this.findViewById(R.id.textViewClientNameHeader);
        this.retailNameHeader = this.findViewById(R.id.textViewRetailNameHeader);
        newsDescription = this.findViewById(R.id.textViewNewsDescription);
        this.visitStoresButton = this.findViewById(R.id.BtnVoirMagasin);
        visitStoresButton.setOnClickListener(this);
        this.personalInfoLayout = findViewById(R.id.linearLayoutPersonalInfo);
        this.separatorHeader = findViewById(R.id.relativeLayoutSeparatorHeader);
        this.clientBonusLayout = findViewById(R.id.linearLayoutClientBonus);

        // updateHeader needs the header views found just above. If they were still null here, its
        // name block would be skipped.
        updateHeader();
        newsCheckBox = findViewById(R.id.checkBoxNews);
        newsDate = findViewById(R.id.textViewNewsDate);
        notifiedText = findViewById(R.id.etrenotifietxt);
        newsImage = findViewById(R.id.imageViewNews);
        newsTitle = findViewById(R.id.textViewNewsTitle);
        // The pending id is consumed: it is copied and then reset to -1, so a later read of
        // app.pendingNotificationId gets -1.
        previousState = app.pendingNotificationId;
        app.pendingNotificationId = -1;

        // The extra is cast to HashMap, so any other Serializable type under "agenda" throws
        // ClassCastException.
        agenda = new AlarmItem((HashMap) getIntent().getSerializableExtra("agenda"));
        AnalyticsTracker.trackScreen("agenda::" + agenda.getLabel() + "::description", "12");
        if (agenda != null) {
            bindAgenda(agenda);
        }
    }

    private void bindAgenda(final AlarmItem alarm) {
        final SystemeUApplication app = SystemeUApplication.getInstance();

        Date date = alarm.getStartDate();
        String strBDate = "" + DateFormat.format("dd/MM/yyyy", date).toString();
        String strBDate2 = "" + DateFormat.format("dd/MM/yyyy", alarm.getEndDate()).toString();
        newsDate.setText(getString(R.string.dateduau, strBDate, strBDate2));
        // The comparison uses the formatted dd/MM/yyyy strings, not the Date values. Two times on
        // the same calendar day therefore give the single-date text (datedule), and different days
        // give the range text (dateduau).
        if (strBDate.equals(strBDate2))
            newsDate.setText(getString(R.string.datedule, strBDate));
        else
            newsDate.setText(getString(R.string.dateduau, strBDate, strBDate2));
        // National items hide the participating-stores button; all others show it.
        if (alarm.isNational()) {
            visitStoresButton.setVisibility(View.GONE);
        } else {
            visitStoresButton.setVisibility(View.VISIBLE);
        }

        // The image is loaded only if the layout has this view; app.imageLoader fills it from
        // getImageUrl.
        if (newsImage != null) {
            app.imageLoader.load(alarm.getImageUrl(), newsImage);
        }
        newsTitle.setText(alarm.getLabel());
        newsDescription.setText(alarm.getDescription());

        Calendar currentDate = Calendar.getInstance();
        Calendar startDate = Calendar.getInstance();
        startDate.setTime(date);

        // The reminder controls depend on the alarm time from getDate, not on the start date. Once
        // that moment is before now, the checkbox and its label are hidden, so a reminder whose
        // time has passed can no longer be toggled.
        long alarmTime = alarm.getDate().getTime();
        Calendar alarmDate = Calendar.getInstance();
        alarmDate.setTimeInMillis(alarmTime);

        if (alarmDate.before(currentDate)) {
            newsCheckBox.setVisibility(View.GONE);
            notifiedText.setVisibility(View.GONE);
        } else {
            newsCheckBox.setVisibility(View.VISIBLE);
            notifiedText.setVisibility(View.VISIBLE);
        }

        // The initial state comes from the item and is applied before the listener is attached.
        newsCheckBox.setChecked(alarm.isAlarmEnabled());
        newsCheckBox.setOnCheckedChangeListener(new TallanoCheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(TallanoCheckBox checkBox, boolean state) {
                // The choice is written both to this in-memory item and to the application by id.
                // The alarm is then scheduled or cancelled, and the analytics event ends in ajout
                // or retrait to match.
                alarm.setAlarmEnabled(state) ;
                app.setAlarmEnabled(alarm.getId(), state);

                if (state == true) {
                    AnalyticsTracker.trackEvent("12", "agenda::" + alarm.getLabel() + "::description::notification::ajout", TrackingValues.NavigationSource.action);

                    ((SystemeUApplication) getApplication()).scheduleAlarm(AgendaDetailsActivity.this, alarm);

                    showMessage(getResources().getString(R.string.TextSucces), getResources().getString(R.string.TextNotifOk));
                } else {
                    AnalyticsTracker.trackEvent("12", "agenda::" + alarm.getLabel() + "::description::notification::retrait", TrackingValues.NavigationSource.action);

                    ((SystemeUApplication) getApplication()).cancelAlarm(AgendaDetailsActivity.this, alarm);
                    showMessage(getResources().getString(R.string.TextSucces), getResources().getString(R.string.TextNotifKo));
                }
            }
        });
    }

    /**
     * Fills the shared header from app.retail and app.account in four cases. With neither set, the
     * personal block is hidden. With only the store, its name shows alone. With both, the store
     * name, a greeting with civility and names, and the bonus show. With only the account, the
     * greeting and bonus show and the store name is blanked. Names pass through Html.fromHtml, so
     * HTML entities in them display decoded.
     */
    public void updateHeader() {
        if (this.retailNameHeader != null && this.clientNameHeader != null) {
            if (!(this.app.retail != null) && !(this.app.account != null)) {
                this.personalInfoLayout.setVisibility(View.GONE);
            } else {
                this.personalInfoLayout.setVisibility(View.VISIBLE);
                if (this.app.account == null || this.app.retail != null) {
                    if (this.app.account == null && this.app.retail != null) {
                        this.retailNameHeader.setText(this.app.retail.getName());
                        this.retailNameHeader.setVisibility(View.VISIBLE);
                        this.clientNameHeader.setText("");
                        this.clientNameHeader.setVisibility(View.INVISIBLE);
                        this.clientBonusHeader.setText("");
                        this.clientBonusLayout.setVisibility(View.INVISIBLE);
                        this.separatorHeader.setVisibility(View.INVISIBLE);
                    } else {
                        this.retailNameHeader.setText(this.app.retail.getName());
                        this.retailNameHeader.setVisibility(View.VISIBLE);
                        this.clientNameHeader.setText(getString(R.string.TxtBienvenue) + " " + this.app.account.getCivility(this.getApplicationContext()) + " " + Html.fromHtml(this.app.account.getFirstName()) + " " + Html.fromHtml(this.app.account.getLastName()));
                        this.clientNameHeader.setVisibility(View.VISIBLE);
                        this.clientBonusHeader.setText(this.app.account.getBonusText());
                        this.clientBonusLayout.setVisibility(View.VISIBLE);
                        this.separatorHeader.setVisibility(View.VISIBLE);
                    }
                } else {
                    this.retailNameHeader.setText("");
                    this.retailNameHeader.setVisibility(View.INVISIBLE);
                    this.clientNameHeader.setText(getString(R.string.TxtBienvenue) + " " + this.app.account.getCivility(this.getApplicationContext()) + " " + Html.fromHtml(this.app.account.getFirstName()) + " " + Html.fromHtml(this.app.account.getLastName()));
                    this.clientNameHeader.setVisibility(View.VISIBLE);
                    this.clientBonusHeader.setText(this.app.account.getBonusText());
                    this.clientBonusLayout.setVisibility(View.VISIBLE);
                    this.separatorHeader.setVisibility(View.VISIBLE);
                }
            }
        }

        // Runs after the cases above and overrides their bonus visibility. An account without a
        // card hides the bonus block and separator; one with a card shows them and refreshes the
        // bonus text. This part runs even when the name views were not found.
        if (this.app.account != null) {
            if (this.app.account.getCard() == null) {
                this.clientBonusLayout.setVisibility(View.INVISIBLE);
                this.separatorHeader.setVisibility(View.INVISIBLE);
            } else {
                this.clientBonusLayout.setVisibility(View.VISIBLE);
                this.separatorHeader.setVisibility(View.VISIBLE);
                this.clientBonusHeader.setText(this.app.account.getBonusText());
            }
        }
    }

    /**
     * The failure message is logged, the progress indicator hidden, and the message shown with an
     * empty title.
     */
    @Override
    public void onRequestFailed(int requestCode, int statusCode, String message, int extraCode, Object extra) {
        AppLogger.log("debug", message);
        hideProgress();
        showMessage("", message);
    }

    @Override
    public boolean onRequestResponse(int requestCode, Object response, int extraCode) {
        return false ;
    }

    /**
     * The normal back behaviour runs first. Then, with no account and a pending id captured in
     * onCreate, WelcomeActivity is started with CLEAR_TOP and this screen finishes.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (!app.hasAccount() && previousState != -1) {
            final Intent intent = new Intent(this, WelcomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            this.finish();
            applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.RelativeLayoutBtnBack:
                onBackPressed();
                break;
            case R.id.relativeLayoutBtnInfoPerso:
                // With an account the user goes to personal information; without one, to
                // WelcomeActivity with the slide-right transition.
                if (app.hasAccount()) {
                    AnalyticsTracker.trackEvent("9", "header::acces_espaceu", TrackingValues.NavigationSource.navigation);
                    startActivity(new Intent(this, PersonalInformationActivity.class));
                } else {
                    startActivity(new Intent(this, WelcomeActivity.class));
                    applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
                }
                break;
            case R.id.BtnVoirMagasin:
                AnalyticsTracker.trackEvent("12", "agenda::" + agenda.getLabel() + "::description::acces-magasins", TrackingValues.NavigationSource.navigation);

                // The stores screen receives the agenda id under "newsId" and its label under
                // "agendalabel".
                Intent intent = new Intent(this, MagasinsParticipantsActivity.class);
                intent.putExtra("newsId", agenda.getId());
                intent.putExtra("agendalabel", agenda.getLabel());
                startActivity(intent);
                applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
                break;

            default:
                break;
        }
    }

    /**
     * BaseActivity data callbacks that this screen leaves empty.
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
