/*
 * Displays one product taken from the "product" intent extra and lets the user add it to a
 * shopping list. onCreate looks up the header and detail views and wraps the serialized HashMap in
 * a Product. bindProduct then fills in the name, price, image, purchase dates and HTML
 * description, and wires the add button. updateClientHeader fills the header from app.account and
 * app.retail. Adding a product tracks the event, stores the product in app.pendingParams and hands
 * it to app.addProductToList. As a CallbackListener, this activity logs a reported failure, hides
 * the progress indicator and shows the error message.
 */
package fr.tallano.systemeu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import b3.CallbackListener;

import model.Product;

import fr.magasinsu.app.R;
import fr.tallano.systemeu.SystemeUApplication;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import d1.TrackingValues;

import n2.AppLogger;

import base.BaseActivity;

import o4.ExtraMap;

import z2.AnalyticsTracker;

public class ProductDetailsActivity extends BaseActivity implements CallbackListener {

	private LinearLayout personalInfoLayout, clientBonusLayout;
	private RelativeLayout backButtonLayout, personalInfoButtonLayout, separatorLayout,legalMentionsLayout;
	private TextView nameView, priceView, dateView, clientNameView, retailNameView, clientBonusView;
	private WebView descriptionWebView;
	private RelativeLayout addLayout;

	private Product product;

	private ImageView productImageView;

	/**
	 * Expects date_from and date_to to hold Date values, because they are cast and passed straight
	 * to Calendar.setTime.
	 */
	private void bindProduct(final Product product) {
		AnalyticsTracker.trackScreen("carte_u::produit::produit " + product.getTrackingName(), "3");

		// The name, price and image views are null-checked, but dateView, descriptionWebView and
		// addLayout are used without a check, so the layout must provide those three.
		if (nameView != null)
			nameView.setText(product.getString("name", ""));

		if (priceView != null)
			priceView.setText(product.getString("price_label", ""));

		SystemeUApplication application = SystemeUApplication.getInstance();
		if (productImageView != null)
			application.imageLoader.load(product.getString("miniature_url", ""), productImageView);

		Date dateFrom = (Date) product.get("date_from");
		Date dateTo = (Date) product.get("date_to");

		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(dateFrom);
		int year1 = cal1.get(Calendar.YEAR);
		int month1 = cal1.get(Calendar.MONTH);
		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(dateTo);
		int year2 = cal2.get(Calendar.YEAR);
		int month2 = cal2.get(Calendar.MONTH);
		String params = " dd ";
		if (month1 != month2) {
			params += "MMMM ";
		}

		// Each date is formatted as day/month/four-digit year with padding spaces, and the two
		// strings fill the placeholders of R.string.TextPourLachatDuAu in order, start date first.
		String purchaseDatesText = String.format(//
				getResources().getString(R.string.TextPourLachatDuAu), //
				DateFormat.format(" dd/MM/yyyy ", dateFrom).toString(), //
				DateFormat.format(" dd/MM/yyyy", dateTo).toString()//
		);
		dateView.setText(purchaseDatesText);

		descriptionWebView.loadData(product.getString("html_description"), "text/html; charset=UTF-8", null);

		// The listener captures the product passed in; when called from onCreate, this is the same
		// object held in the product field.
		addLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addToShoppingList(product);
			}
		});
	}

	/**
	 * Marks the product as "is_exclu" before storing it, so the pending product carries the flag.
	 * pendingParams is replaced, not merged, which drops any earlier pending data.
	 */
	public void addToShoppingList(Product product) {
		AnalyticsTracker.trackEvent("3", "carte_u::ficheproduit::ajouter-a-ma-liste::" + product.getTrackingName(),
				TrackingValues.NavigationSource.action);

		// The flag is set on the product object itself, which the product field and the add-button
		// listener share, so the product stays flagged for later adds.
		product.put("is_exclu", true);

		app.pendingParams = new ExtraMap();
		app.pendingParams.put("scheme", "magasinsu://MesExclusPromosDetail");
		app.pendingParams.put("product", product);

		app.addProductToList(this, product, null);
	}

	/**
	 * Chooses the header content from which of app.account and app.retail are set. With neither,
	 * the personal-info block is hidden. With only an account, it shows the welcome line and bonus
	 * and hides the store name. With only a store, it shows the store name and hides the client
	 * line, bonus and separator. With both, it shows everything.
	 */
	public void updateClientHeader() {

		if (retailNameView != null && clientNameView != null) {
			if (app.retail == null && app.account == null) {
				personalInfoLayout.setVisibility(View.GONE);
			} else {
				personalInfoLayout.setVisibility(View.VISIBLE);
				if (app.account != null && app.retail == null) {
					retailNameView.setText("");
					retailNameView.setVisibility(View.INVISIBLE);

					// The names go through Html.fromHtml, so HTML entities in them are decoded;
					// joining the result with strings keeps only its text, not any styling.
					clientNameView.setText(//
							getString(R.string.TxtBienvenue) + " " + //
							app.account.getCivility(getApplicationContext()) + " " + //
							Html.fromHtml(app.account.getFirstName()) + " " + //
							Html.fromHtml(app.account.getLastName()));

					clientNameView.setVisibility(View.VISIBLE);

					clientBonusView.setText(app.account.getBonusText());
					clientBonusLayout.setVisibility(View.VISIBLE);

					separatorLayout.setVisibility(View.VISIBLE);
				} else if (app.account == null && app.retail != null) {
					retailNameView.setText(app.retail.getName());
					retailNameView.setVisibility(View.VISIBLE);

					clientNameView.setText("");
					clientNameView.setVisibility(View.INVISIBLE);

					clientBonusView.setText("");
					clientBonusLayout.setVisibility(View.INVISIBLE);

					separatorLayout.setVisibility(View.INVISIBLE);
				} else {
					retailNameView.setText(app.retail.getName());
					retailNameView.setVisibility(View.VISIBLE);
					clientNameView.setText(//
							getString(R.string.TxtBienvenue) + " " + //
							app.account.getCivility(getApplicationContext()) + " " + //
							Html.fromHtml(app.account.getFirstName()) + " " + //
							Html.fromHtml(app.account.getLastName()));
					clientNameView.setVisibility(View.VISIBLE);

					clientBonusView.setText(app.account.getBonusText());
					clientBonusLayout.setVisibility(View.VISIBLE);

					separatorLayout.setVisibility(View.VISIBLE);
				}
			}
		}

		// This block runs even when the header text views are missing, and after the branches
		// above. So a null bonus hides the bonus and separator even in the account-only and both
		// cases that just made them visible.
		if (app.account != null) {
			if (app.account.getBonus() == null) {
				clientBonusLayout.setVisibility(View.INVISIBLE);

				separatorLayout.setVisibility(View.INVISIBLE);
			} else {
				clientBonusLayout.setVisibility(View.VISIBLE);
				separatorLayout.setVisibility(View.VISIBLE);

				clientBonusView.setText(app.account.getBonusText());
			}
		}
	}

	@Override
	public void onScanDataUpdated() {

	}

	@Override
	public void onListDataUpdated() {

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
	public void onClick(View v) {
		// Only branches that assign intent reach the shared start-and-transition step below. A
		// null intent means either the branch already acted or the id is not handled.
		Intent intent = null;

		switch (v.getId()) {
			case R.id.RelativeLayoutBtnBack:
				onBackPressed();
				break;

			case R.id.relativeLayoutBtnInfoPerso:
				if (app.hasAccount()) {
					AnalyticsTracker.trackEvent("9", "header::acces_espaceu",
							TrackingValues.NavigationSource.navigation);
					// Opened without the slide transition
					startActivity(new Intent(this, PersonalInformationActivity.class));
				} else {
					intent = new Intent(this, WelcomeActivity.class);
				}
				break;
			case R.id.layoutMentionsLegales:
				intent = new Intent(this, MentionsLegalesActivity.class);
				break;
		}
		if (intent != null) {
			startActivity(intent);
			applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_product_details);

		backButtonLayout = (RelativeLayout) findViewById(R.id.RelativeLayoutBtnBack);
		backButtonLayout.setVisibility(View.VISIBLE);
		backButtonLayout.setOnClickListener(this);

		personalInfoButtonLayout = (RelativeLayout) findViewById(R.id.relativeLayoutBtnInfoPerso);
		personalInfoButtonLayout.setVisibility(View.VISIBLE);
		personalInfoButtonLayout.setOnClickListener(this);
        
		legalMentionsLayout = (RelativeLayout) findViewById(R.id.layoutMentionsLegales);
		legalMentionsLayout.setOnClickListener(this);

		clientBonusView = (TextView) findViewById(R.id.textViewClientBonusHeader);
		clientNameView = (TextView) findViewById(R.id.textViewClientNameHeader);
		retailNameView = (TextView) findViewById(R.id.textViewRetailNameHeader);

		personalInfoLayout = (LinearLayout) findViewById(R.id.linearLayoutPersonalInfo);
		separatorLayout = (RelativeLayout) findViewById(R.id.relativeLayoutSeparatorHeader);
		clientBonusLayout = (LinearLayout) findViewById(R.id.linearLayoutClientBonus);

		nameView = (TextView) findViewById(R.id.textViewName);
		priceView = (TextView) findViewById(R.id.textViewPrice);
		dateView = (TextView) findViewById(R.id.textViewDate);

		descriptionWebView = (WebView) findViewById(R.id.webViewDescription);

		addLayout = (RelativeLayout) findViewById(R.id.layoutAdd);

		productImageView = (ImageView) findViewById(R.id.imageProduct);

		// The extra must be a serialized HashMap of product fields; bindProduct reads keys such as
		// "name", "price_label", "miniature_url", "date_from", "date_to" and "html_description".
		product = new Product((HashMap) getIntent().getSerializableExtra("product"));
		bindProduct(product);
		// updateClientHeader runs only after all header views are looked up, because it uses
		// personalInfoLayout, separatorLayout and clientBonusLayout without null checks.
		updateClientHeader();
	}

	@Override
	public void onRequestFailed(int requestCode, int status, String errorMessage, int extraCode, Object data) {
		// The error text is logged under the debug tag and also shown to the user with an empty
		// title.
		AppLogger.log("debug", errorMessage);
		hideProgress();
		showMessage("", errorMessage);
	}

	@Override
	public boolean onRequestResponse(int requestCode, Object data, int extraCode) {
		return false;
	}
}
