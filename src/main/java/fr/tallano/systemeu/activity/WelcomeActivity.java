/*
 * Shows the welcome screen: a swipeable pager fed with three slider URLs from string resources, a
 * row of indicator dots that follows the selected page, and buttons leading to sign-up, login,
 * guest access to Main and three web view pages. When the app holds a pending notification id,
 * onCreate starts Main as a guest and finishes this activity. The activity also reacts to the
 * app's account state: onRestart closes it once an account exists, so returning from a screen
 * where the user got an account does not show the welcome again.
 */
package fr.tallano.systemeu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import fr.magasinsu.app.R;

import java.util.ArrayList;

import d1.TrackingValues;

import n2.AppLogger;

import base.BaseActivity;

import p2.WelcomePagerAdapter;

import z2.AnalyticsTracker;
import z2.SlidersIntervalsHandler;
import z2.AppUtils;

public class WelcomeActivity extends BaseActivity
{
	private Button signUpButton;
	private TextView skipText;
	private TextView loginText;
	private LinearLayout personalInfoLayout;

	private LinearLayout pageIndicators;
	private WelcomePagerAdapter pagerAdapter;
	private ViewPager pager;

	/**
	 * Urls des slides de bienvenue
	 */
	public ArrayList<String> sliderUrls;

	@Override
	public void onBackPressed(){
		super.onBackPressed();
		applyBackTransition();
	}
	private RelativeLayout backLayout;
	private RelativeLayout infoPersoLayout;

	@Override
	public void onClick(View v){

		Intent intent;

		// Each known view id only picks the target intent, and the shared start and slide
		// transition after the switch launch it. Ids not listed return without starting anything.
		switch (v.getId()) {

			case R.id.BtnSignUp:

				AnalyticsTracker.trackEvent("1", "accueil::inscription", TrackingValues.NavigationSource.navigation);
				intent = new Intent(WelcomeActivity.this, SignUpActivity.class);
				break;

			case R.id.textSkip:

				AnalyticsTracker.trackEvent("1", "accueil::passer_etape", TrackingValues.NavigationSource.navigation);
				// The skip path starts and returns inside its case so it gets no slide animation
				// (applyTransition(0, 0)). Unlike the login and sign-up paths, it also adds the
				// "guest" extra.
				intent = new Intent(this, MainActivity.class);
				intent.putExtra("guest", true);
				startActivity(intent);
				applyTransition(0, 0);
				return;

			case R.id.textLogin:

				AnalyticsTracker.trackEvent("1", "accueil::deja_inscrit", TrackingValues.NavigationSource.navigation);
				intent = new Intent(WelcomeActivity.this, LoginActivity.class);
				break;

			case R.id.buttonPersoData:
				intent = new Intent(this, PersoDataWebViewActivity.class);
				break;

			case R.id.buttonLegale:
				intent = new Intent(this, MentionsLegalesWebviewActivity.class);
				break;

			case R.id.buttonCookies:
				intent = new Intent(this, CookiesWebViewActivity.class);
				break;

			default:
				return;
		}

		startActivity(intent);
		applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AnalyticsTracker.trackScreen("accueil::bienvenue", "1");
		setContentView(R.layout.a_welcome);


		backLayout = (RelativeLayout) findViewById(R.id.RelativeLayoutBtnBack);
		backLayout.setVisibility(View.GONE);

		infoPersoLayout = (RelativeLayout) findViewById(R.id.relativeLayoutBtnInfoPerso);
		infoPersoLayout.setVisibility(View.GONE);


		personalInfoLayout = (LinearLayout) findViewById(R.id.linearLayoutPersonalInfo);
		personalInfoLayout.setVisibility(View.GONE);

		// Any value other than -1 means a notification is waiting, so Main opens directly as a
		// guest. finish() does not return from onCreate, so the views below are still set up
		// before the activity closes.
		if(app.pendingNotificationId != -1){
			Intent i = new Intent(this, MainActivity.class);
			i.putExtra("guest", true);
			startActivity(i);
			applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
			finish();
		}

		findViewById(R.id.buttonPersoData).setOnClickListener(this);

		findViewById(R.id.buttonLegale).setOnClickListener(this);

		findViewById(R.id.buttonCookies).setOnClickListener(this);

		signUpButton = (Button) findViewById(R.id.BtnSignUp);
		signUpButton.setOnClickListener(this);

		skipText = (TextView) findViewById(R.id.textSkip);
		skipText.setOnClickListener(this);

		loginText = (TextView) findViewById(R.id.textLogin);
		loginText.setOnClickListener(this);


		pager = (ViewPager) findViewById(R.id.pagerWelcome);
		pageIndicators = (LinearLayout) findViewById(R.id.linearPuces);
		sliderUrls = new ArrayList<String>();
		sliderUrls.add(getString(R.string.URL_SLIDER_WELCOME_1));
		sliderUrls.add(getString(R.string.URL_SLIDER_WELCOME_2));
		sliderUrls.add(getString(R.string.URL_SLIDER_WELCOME_3));
		pagerAdapter = new WelcomePagerAdapter(getSupportFragmentManager(), sliderUrls);

		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){
			}

			@Override
			public void onPageScrollStateChanged(int state){
			}

			@Override
			public void onPageSelected(int position){
				// Every dot is repainted on each selection: the dot whose index equals position
				// gets the dark drawable and the others the light one. For example, selecting page
				// 1 of 3 makes dot 1 dark and dots 0 and 2 light. This relies on the dots being
				// built one per URL in page order below.
				for (int j = 0; j < pageIndicators.getChildCount(); j++) {
					pageIndicators.getChildAt(j).setBackgroundDrawable(getResources().getDrawable(j == position ? R.drawable.puce_bluedark : R.drawable.puce_bluelight));
				}
			}
		});

		pager.setAdapter(pagerAdapter);
		// Existing children are cleared first so the dots always match the URL count. Each URL
		// then adds one 6dp square dot with 5dp side margins, and only dot 0 starts dark to match
		// the first page.
		pageIndicators.removeAllViews();
		// With an empty URL list no dots are added and the row's visibility is left as the layout
		// set it.
		if (sliderUrls.size() != 0) {
			for (int i = 0; i < sliderUrls.size(); i++) {
				View indicator = new View(this);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(AppUtils.dpToPx(this, 6), AppUtils.dpToPx(this, 6));
				params.leftMargin = AppUtils.dpToPx(this, 5);
				params.rightMargin = AppUtils.dpToPx(this, 5);

				indicator.setLayoutParams(params);
				indicator.setBackgroundDrawable(getResources().getDrawable(i == 0 ? R.drawable.puce_bluedark : R.drawable.puce_bluelight));
				pageIndicators.addView(indicator);
			}
			pageIndicators.setVisibility(View.VISIBLE);
		}

		SlidersIntervalsHandler.getInstance(this).start();
	}

	@Override
	public void onScanDataUpdated(){
	}

	@Override
	public void onListDataUpdated(){
	}

	@Override
	public void onNewsUpdated(){
	}

	@Override
	public void onCatalogueUpdated(){
	}

	@Override
	public void onShoppingListsLoaded(){
	}

	@Override
	public void refreshHeader(){
	}

	@Override
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		AppLogger.log("", "");
	}

	@Override
	protected void onResume(){
		super.onResume();
		AppLogger.log("", "");
	}

	@Override
	protected void onRestart(){
		super.onRestart();
		AppLogger.log("", "");
		// The check runs only when the stopped activity comes back, not on first creation.
		if (app.hasAccount()) {
			finish();
		}
	}
}
