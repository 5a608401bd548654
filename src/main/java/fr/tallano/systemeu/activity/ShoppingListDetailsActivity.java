/*
 * Shows the shopping list received as a HashMap in the "shoppingList" intent extra, hosted by a
 * ShoppingListFragment in the layout's fragment container, beneath a header that reflects which of
 * app.retail and app.account are set. A scan that returns with request and result code 2002 is
 * handed to app.handleCode with this activity as listener. A response with request id 308 then
 * either pushes a ProductDetailFragment onto the list's fragment or goes to app.addProductToList,
 * and a failure becomes a dialog. Back presses, list reloads and product responses all go through
 * the fragment that onCreate creates, so onCreate must run first.
 */
package fr.tallano.systemeu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import b3.CallbackListener;

import d1.TrackingValues.NavigationSource;

import d3.ShoppingList;

import fr.magasinsu.app.R;

import java.util.HashMap;

import n2.AppLogger;

import base.BaseActivity;

import model.Product;

import fragment.ContentFragment;
import fragment.ProductDetailFragment;
import u2.ShoppingListFragment;

import z2.AnalyticsTracker;
import z2.NotificationUtils;

/**
 * Shows one shopping list inside a ContentFragment under the shared header. Scan lookups started here
 * report back through this activity's CallbackListener methods.
 */
public class ShoppingListDetailsActivity extends BaseActivity implements CallbackListener {

    private TextView retailNameText;
    private TextView clientNameText;
    private TextView clientBonusText;
    private LinearLayout personalInfoLayout;
    private RelativeLayout separatorLayout;
    private LinearLayout clientBonusLayout;
    private RelativeLayout infoPersoButtonLayout;
    private RelativeLayout backButtonLayout;
    /**
     * Declared as ContentFragment but holds the ShoppingListFragment built in onCreate. push,
     * goBack and refresh are called on it, so it is null until onCreate has run.
     */
    public ContentFragment shoppingListFragment;
    /**
     * Built once in onCreate from the intent extra. The same instance goes to the list fragment
     * and to each ProductDetailFragment or addProductToList call made for a scan.
     */
    ShoppingList shoppingList;

    /**
     * Picks the header content from three cases. With an account only, the greeting and bonus show
     * and the retail name is hidden; with both an account and a retail, everything shows; with a
     * retail only, the name shows alone and the client parts are blanked. With neither set, the
     * personal info block is GONE and frees its space, while the other hides use INVISIBLE and
     * keep theirs.
     */
    public void updateHeader() {
        if (retailNameText != null && clientNameText != null) {
            if (app.retail != null || app.account != null) {
                personalInfoLayout.setVisibility(View.VISIBLE);
                if (app.account != null && app.retail == null) {
                    retailNameText.setText("");
                    retailNameText.setVisibility(View.INVISIBLE);
                    // The welcome line joins the greeting, the civility and the first and last
                    // names, separated by single spaces.
                    clientNameText.setText(getString(R.string.TxtBienvenue) + " " + app.account.getCivility(getApplicationContext()) + " " + Html.fromHtml(app.account.getFirstName()) + " " + Html.fromHtml(app.account.getLastName()));
                    clientNameText.setVisibility(View.VISIBLE);
                    clientBonusText.setText(app.account.getBonusText());
                    clientBonusLayout.setVisibility(View.VISIBLE);
                    separatorLayout.setVisibility(View.VISIBLE);
                } else if (app.account != null && app.retail != null) {
                    retailNameText.setText(app.retail.getName());
                    retailNameText.setVisibility(View.VISIBLE);
                    clientNameText.setText(getString(R.string.TxtBienvenue) + " " + app.account.getCivility(getApplicationContext()) + " " + Html.fromHtml(app.account.getFirstName()) + " " + Html.fromHtml(app.account.getLastName()));
                    clientNameText.setVisibility(View.VISIBLE);
                    clientBonusText.setText(app.account.getBonusText());
                    clientBonusLayout.setVisibility(View.VISIBLE);
                    separatorLayout.setVisibility(View.VISIBLE);
                } else {
                    // Only a retail is known: show its name without client information
                    retailNameText.setText(app.retail.getName());
                    retailNameText.setVisibility(View.VISIBLE);
                    clientNameText.setText("");
                    clientNameText.setVisibility(View.INVISIBLE);
                    clientBonusText.setText("");
                    clientBonusLayout.setVisibility(View.INVISIBLE);
                    separatorLayout.setVisibility(View.INVISIBLE);
                }
            } else {
                personalInfoLayout.setVisibility(View.GONE);
            }
        }
        // This check runs after the branch above and overrides its bonus and separator visibility.
        // An account with no card number, for example, has its bonus row shown by the account
        // branch and then hidden here.
        if (app.account != null) {
            if (app.account.getCardNumber() == null) {
                clientBonusLayout.setVisibility(View.INVISIBLE);
                separatorLayout.setVisibility(View.INVISIBLE);
            } else {
                clientBonusLayout.setVisibility(View.VISIBLE);
                separatorLayout.setVisibility(View.VISIBLE);
                clientBonusText.setText(app.account.getBonusText());
            }
        }
    }

    @Override
    public void onRequestFailed(int requestId, int errorCode, String message, int extraCode, Object extra) {
        AppLogger.log("debug", message);
        hideProgress();
        if (requestId != 308) {
            showMessage("", message);
        } else if (NotificationUtils.isNetworkAvailable(app)) {
            showMessage(getResources().getString(R.string.TextInformation), getResources().getString(R.string.TextEanNotFound));
        } else {
            showMessage("", getResources().getString(R.string.TextNoConnexionShoopingList));
        }
    }

    @Override
    public boolean onRequestResponse(int requestId, Object response, int extraCode) {
        if (requestId == 308) {
            final Product product = app.parseProduct(response);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideProgress();
                    if (product != null) {
                        // A product with at least one picture opens inside the list's fragment
                        // stack, sharing this shoppingList. Any other product goes through
                        // app.addProductToList.
                        if (product.getPictures() != null && product.getPictures().length > 0) {
                            Bundle arguments = new Bundle();
                            arguments.putSerializable("product", product);
                            ProductDetailFragment productDetailsFragment = new ProductDetailFragment(true);
                            productDetailsFragment.setShoppingList(shoppingList);
                            productDetailsFragment.setArguments(arguments);
                            shoppingListFragment.push(productDetailsFragment);
                            // The Handler is created inside a main-thread Runnable, so
                            // onProductShown runs on the main thread about 100 ms after the push.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    onProductShown();
                                }
                            }, 100);
                        } else {
                            app.addProductToList(ShoppingListDetailsActivity.this, product, shoppingList);
                        }
                    }
                }
            });
        }
        return false;
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a result whose request code and result code are both 2002 is acted on; every other
        // result is ignored.
        if (requestCode == 2002) {
            if (resultCode == 2002) {
                // Progress is hidden first, so an empty scan leaves no spinner. It is shown again
                // only while handleCode's lookup is pending, and that lookup reports to this
                // listener.
                hideProgress();
                // The scanned text is read from the SCAN_RESULT entry of the returned intent's
                // extras.
                String scanResult = (String) data.getExtras().get("SCAN_RESULT");

                if (scanResult == null) {

                    return;
                }
                showProgress();
                app.handleCode(scanResult, this);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the first chance to consume back. The activity closes only when
        // goBack returns false.
        if (!shoppingListFragment.goBack()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onShoppingListsLoaded() {
        shoppingListFragment.refresh();
    }

    /**
     * These notifications, refreshHeader included, are ignored by this screen; its header is
     * filled by updateHeader from onCreate.
     */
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
    public void refreshHeader() {

    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {

            case R.id.RelativeLayoutBtnBack:
                onBackPressed();
                break;
            case R.id.relativeLayoutBtnInfoPerso:
                // With an account, the personal area opens after a tracking event, using the
                // default transition. Without one, the welcome screen opens with the slide-in
                // animation instead.
                if (app.hasAccount()) {
                    AnalyticsTracker.trackEvent("9", "header::acces_espaceu", NavigationSource.navigation);
                    intent = new Intent(this, PersonalInformationActivity.class);
                    startActivity(intent);
                } else {
                    intent = new Intent(this, WelcomeActivity.class);
                    startActivity(intent);
                    applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
                }
                break;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_shoppinglist_details);

        backButtonLayout = findViewById(R.id.RelativeLayoutBtnBack);
        backButtonLayout.setVisibility(View.VISIBLE);
        backButtonLayout.setOnClickListener(this);

        infoPersoButtonLayout = findViewById(R.id.relativeLayoutBtnInfoPerso);
        infoPersoButtonLayout.setVisibility(View.VISIBLE);
        infoPersoButtonLayout.setOnClickListener(this);

        clientBonusText = findViewById(R.id.textViewClientBonusHeader);
        clientNameText = findViewById(R.id.textViewClientNameHeader);
        retailNameText = findViewById(R.id.textViewRetailNameHeader);
        personalInfoLayout = findViewById(R.id.linearLayoutPersonalInfo);
        separatorLayout = findViewById(R.id.relativeLayoutSeparatorHeader);
        clientBonusLayout = findViewById(R.id.linearLayoutClientBonus);
        ((TextView)findViewById(R.id.textViewTitleHeader)).setText(getString(R.string.txtMaListe));
        findViewById(R.id.textViewTitleHeader).setVisibility(View.VISIBLE);
        findViewById(R.id.imageView9).setVisibility(View.GONE);

        // The extra is cast to a raw HashMap and wrapped in a new ShoppingList; a missing extra
        // passes null to that constructor.
        shoppingList = new ShoppingList((HashMap) getIntent().getSerializableExtra("shoppingList"));
        updateHeader();
        // The fragment holds the same ShoppingList instance that scan results later hand to
        // ProductDetailFragment.
        shoppingListFragment = new ShoppingListFragment(shoppingList);


        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace puts the list fragment into the container, taking the place of any fragment
        // already there. commit only schedules the transaction, so the fragment is attached after
        // onCreate returns, not at once.
        transaction.replace(R.id.RelativeLayoutFragment, shoppingListFragment);
        transaction.commit();
    }

}
