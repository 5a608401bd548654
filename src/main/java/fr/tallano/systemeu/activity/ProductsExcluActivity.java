/*
 * Shows the exclusive-products screen: a horizontal strip of categories above a product list, plus
 * a search mode that filters the same list by name. onCreate fills the shared header, opens local
 * storage and calls app.searchProductsFilter with this activity as listener. In onRequestResponse,
 * the 303 answer stores the parsed products and then asks for the catalogue categories. The 306
 * answer builds the category adapter and shows the first category. Both the category view and the
 * search view are built in memory from this.products, so they stay empty until the 303 answer has
 * been parsed. Back leaves search mode and restores the categories, and the header and
 * shopping-list button follow the shared app state.
 */
package fr.tallano.systemeu.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import b3.CallbackListener;

import d1.TrackingValues;

import model.Catalogue;
import d3.Category;
import model.CategoryDataSet;
import d3.CategoryResponse;
import model.Product;
import d3.ProductResults;
import d3.Retail;
import d3.RetailFilter;

import fr.magasinsu.app.R;

import java.io.IOException;
import java.util.ArrayList;

import n2.AppLogger;

import base.BaseActivity;

import o4.ExtraMap;

import adapter.CategoryAdapter;
import p2.ProductAdapter;

import q2.LocalStorage;
import q2.StorageManager;

import listener.CategorySelectionListener;

import z2.AnalyticsTracker;

/**
 * Registers itself as the click, list-item-click, category-selection and request callback, so
 * every one of those events is handled here and works on the fields below.
 */
public class ProductsExcluActivity extends BaseActivity implements CallbackListener, AdapterView.OnItemClickListener, CategorySelectionListener {
    private TextView retailNameView;
    private RelativeLayout backButton;
    private RelativeLayout personalInfoButton;
    private TextView clientNameView;
    private TextView clientBonusView;
    private LinearLayout personalInfoLayout;
    private RelativeLayout separatorLayout;
    private LinearLayout clientBonusLayout;
    private RelativeLayout legalLayout;
    private RelativeLayout shoppingListButton;
    private RelativeLayout searchLayout;
    private RelativeLayout closeSearchLayout;
    private EditText searchEdit;
    private ImageView clearImage;
    /**
     * Updated on each text change, so it always holds the current search field text; the clear
     * icon's visibility is derived from its length.
     */
    private String searchText;
    private RecyclerView categoriesView;
    private ListView productsList;
    private ListView suggestList;
    CategoryAdapter categoryAdapter;
    ProductAdapter productAdapter;
    /**
     * Full product list parsed from the 303 answer. It is null until then, or if parsing gives
     * null, and showCategory and searchProducts only ever filter copies of it.
     */
    private ProductResults products;
    /**
     * Set only by loadCategories from a non-null category response. onCategorySelected reads it,
     * together with categoryAdapter, by position.
     */
    CategoryDataSet categories;
    /**
     * Last category passed to showCategory. onBackPressed shows it again when leaving search mode,
     * and it stays null until a first category has been shown.
     */
    Category selectedCategory;
    private CategoryResponse categoryResponse;
    private LocalStorage storage;
    public Retail retail;
    /**
     * Chooses what requestCategories sends: 3 sends retailFilter and any other value sends
     * shopContext.
     */
    private int sourceType;
    private RetailFilter retailFilter;
    public Catalogue shopContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_products_exclu);
        // Header
        this.backButton = (RelativeLayout) this.findViewById(R.id.RelativeLayoutBtnBack);
        this.backButton.setVisibility(View.VISIBLE);
        this.backButton.setOnClickListener(this);
        this.personalInfoButton = (RelativeLayout) this.findViewById(R.id.relativeLayoutBtnInfoPerso);
        this.personalInfoButton.setVisibility(View.VISIBLE);
        this.personalInfoButton.setOnClickListener(this);
        this.legalLayout = (RelativeLayout)this.findViewById(R.id.layoutMentionsLegales);
        this.legalLayout.setOnClickListener(this);
        this.clientBonusView = (TextView) this.findViewById(R.id.textViewClientBonusHeader);
        this.clientNameView = (TextView) this.findViewById(R.id.textViewClientNameHeader);
        this.retailNameView = (TextView) this.findViewById(R.id.textViewRetailNameHeader);
        this.personalInfoLayout = (LinearLayout)this.findViewById(R.id.linearLayoutPersonalInfo);
        this.separatorLayout = (RelativeLayout)this.findViewById(R.id.relativeLayoutSeparatorHeader);
        this.searchLayout = (RelativeLayout)this.findViewById(R.id.layoutSearch);
        this.searchLayout.setOnClickListener(this);
        this.closeSearchLayout = (RelativeLayout)this.findViewById(R.id.layoutCloseSearch);
        this.closeSearchLayout.setOnClickListener(this);
        this.clientBonusLayout = (LinearLayout)this.findViewById(R.id.linearLayoutClientBonus);
        this.clearImage = (ImageView)this.findViewById(R.id.imageClear);
        // Emptying the field fires the TextWatcher below, whose zero-length branch hides this icon
        // again.
        this.clearImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchEdit.setText("");
            }
        });
        this.searchEdit = (EditText)this.findViewById(R.id.editTextSearch);
        // Hidden until the search layout is tapped. onClick and onBackPressed toggle it together
        // with the category strip.
        this.searchEdit.setVisibility(View.GONE);
        new StorageManager();
        // Data Source
        Catalogue catalogue = app.catalogueBonus;
        this.shoppingListButton = (RelativeLayout)this.findViewById(R.id.btnVoirShoppingList);
        // Must run after shoppingListButton is found, because updateShoppingListButton
        // dereferences it to set its visibility.
        this.updateShoppingListButton();
        // Data source
        Retail retail = app.retail;

        // With sourceType 1, requestCategories passes shopContext rather than retailFilter.
        int type = 1;

        // Context
        this.retail = retail;
        this.sourceType = type;
        this.retailFilter = null;
        this.shopContext = catalogue;

        this.categoryResponse = null;
        // Data source - local storage
        this.storage = new LocalStorage(this.getApplicationContext());
        // A failure to create the database is only printed; openDatabase is still called right
        // after.
        try {
            this.storage.createDatabase();
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.storage.openDatabase();
        // Relies on the header views found above; refreshHeader skips its first block when the
        // retail or client name view is null.
        this.refreshHeader();
        LinearLayoutManager categoriesLayoutManager
                = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        this.categoriesView = (RecyclerView) this.findViewById(R.id.recyclerCategories);
        this.categoriesView.setLayoutManager(categoriesLayoutManager);
        this.categoriesView.setItemAnimator(new DefaultItemAnimator());
        this.productsList = (ListView) this.findViewById(R.id.listViewProducts);
        // Both lists share this activity as item listener; onItemClick tells them apart by the
        // parent's view id.
        this.productsList.setOnItemClickListener(this);
        this.suggestList = (ListView) this.findViewById(R.id.listViewSuggest);
        this.suggestList.setOnItemClickListener(this);
        // The loader stays up until the category response (306) arrives or onRequestFailed runs, so it
        // covers both chained requests.
        this.showProgress();
        // The keyboard's search action runs searchProducts only for non-empty text, but it returns
        // true either way, so an empty search consumes the action and changes nothing.
        this.searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId,
                                          final KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if(searchEdit.getText().toString().length() > 0){
                        searchProducts(searchEdit.getText().toString());
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });
        this.searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Keeps searchText in step with the field and shows the clear icon only while at
                // least one character is typed.
                searchText = searchEdit.getText().toString();
                if(searchText.length() > 0){
                    clearImage.setVisibility(View.VISIBLE);
                } else{
                    clearImage.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        final RelativeLayout listCategoriesLayout =
                (RelativeLayout)this.findViewById(R.id.RelativeLayoutListCategories);
        // Posting defers onLayoutReady to a later pass of the main message loop, after onCreate
        // has returned.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                onLayoutReady();
            }
        });
        // Starts the chain of requests with this activity as listener; the answers come back
        // through onRequestResponse or onRequestFailed.
        app.searchProductsFilter(
                null, catalogue, null,
                retail, null, "name",
                1, 100000, this
        );
        if (this.categoryResponse == null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                }
            }, 500);
        }
    }

    /**
     * Picks one of four header states from app.account and app.retail: both set shows the store,
     * welcome line and bonus; only the store hides the client parts; only the account blanks the
     * store name; neither hides the whole block. INVISIBLE keeps the hidden view's space, while
     * GONE removes it.
     */
    public void refreshHeader() {
        if(this.retailNameView != null && this.clientNameView != null) {
            if (app.account != null || app.retail != null) {
                this.personalInfoLayout.setVisibility(View.VISIBLE);
                if (app.account != null && app.retail != null) {
                    this.retailNameView.setText(app.retail.getName());
                    this.retailNameView.setVisibility(View.VISIBLE);
                    this.clientNameView.setText(
                            getString(R.string.TxtBienvenue) + " " + app.account.getCivility(getApplicationContext()) + " " + Html.fromHtml(app.account.getFirstName()) + " " + Html.fromHtml(app.account.getLastName())
                    );
                    this.clientNameView.setVisibility(View.VISIBLE);
                    this.clientBonusView.setText(app.account.getBonusText());
                    this.clientBonusLayout.setVisibility(View.VISIBLE);
                    this.separatorLayout.setVisibility(View.VISIBLE);
                } else if (app.account == null && app.retail != null) {
                    this.retailNameView.setText(app.retail.getName());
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
                            getString(R.string.TxtBienvenue) + " " + app.account.getCivility(getApplicationContext()) + " " + Html.fromHtml(app.account.getFirstName()) + " " + Html.fromHtml(app.account.getLastName())
                    );
                    this.clientNameView.setVisibility(View.VISIBLE);
                    this.clientBonusView.setText(app.account.getBonusText());
                    this.clientBonusLayout.setVisibility(View.VISIBLE);
                    this.separatorLayout.setVisibility(View.VISIBLE);
                }
            } else {
                this.personalInfoLayout.setVisibility(View.GONE);
            }
        }
        // Runs after the block above and overrides it: an account whose getBonus() is null hides
        // the bonus and separator even when the store is also known.
        if(app.account != null){
            if(app.account.getBonus() == null){
                this.clientBonusLayout.setVisibility(View.INVISIBLE);
                this.separatorLayout.setVisibility(View.INVISIBLE);
            } else {
                this.clientBonusLayout.setVisibility(View.VISIBLE);
                this.separatorLayout.setVisibility(View.VISIBLE);
                this.clientBonusView.setText(app.account.getBonusText());
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layoutMentionsLegales:
                this.startActivity(new Intent(this, MentionsLegalesActivity.class));
                applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
                break;
            case R.id.btnVoirShoppingList:
                app.showShoppingListPicker(this);
                break;
            case R.id.layoutSearch:
                // Search opens only while the category strip is visible, so a second tap in search
                // mode does nothing. Entering search hides the categories and products and shows
                // the suggestion list.
                if (this.categoriesView.getVisibility() == View.VISIBLE) {
                    AnalyticsTracker.trackScreen("carte_u::produit::recherche", "3");
                    this.categoriesView.setVisibility(View.GONE);
                    this.productsList.setVisibility(View.GONE);
                    this.suggestList.setVisibility(View.VISIBLE);
                    searchEdit.setText("");
                    searchEdit.setVisibility(View.VISIBLE);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);
                    // After 200 ms, dispatches a synthetic touch down and then up at the field's
                    // origin, once the field has been made visible above.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            searchEdit.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0,0,0));
                            searchEdit.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0,0,0));
                        }
                    }, 200);
                }
                break;
            case R.id.layoutCloseSearch:
                // Clears the text and hides only the close control. The categories stay hidden,
                // and only Back restores them.
                searchEdit.setText("");
                this.closeSearchLayout.setVisibility(View.GONE);
                break;
            case R.id.RelativeLayoutBtnBack:
                this.onBackPressed();
                break;
            case R.id.relativeLayoutBtnInfoPerso:
                // Users with an account go to their personal information; the others go to the
                // welcome screen with the slide transition.
                if (app.hasAccount()) {
                    AnalyticsTracker.trackEvent("9", "header::acces_espaceu", TrackingValues.NavigationSource.navigation);
                    this.startActivity(new Intent(this, PersonalInformationActivity.class));
                } else {
                    this.startActivity(new Intent(this, WelcomeActivity.class));
                    applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
                }
                break;
        }
    }

    /**
     * Both branches use request code 306, which onRequestResponse treats as the category answer
     * that ends the loader.
     */
    private void requestCategories(CallbackListener listener) {
        if (this.sourceType == 3) {
            app.requestCataloguePage(this.sourceType, this.retail, this.retailFilter,
                    306, listener);
        } else {
            app.requestCataloguePage(this.sourceType, this.retail, this.shopContext,
                    306, listener);
        }
    }

    /**
     * Keeps the products whose "aisle" equals the category name, ignoring case, so aisle
     * "Epicerie" matches category "EPICERIE". this.products is loaded by the 303 answer before
     * 306 is asked; if it could not be parsed, the category shows no product.
     */
    private void showCategory(Category category) {
        // Stored before filtering, so Back from search can redisplay this same category.
        this.selectedCategory = category;
        ArrayList<Product> datasource = new ProductResults();
        // The null test in the loop condition turns a missing product list into an empty category
        // instead of a crash.
        for (int i = 0; this.products != null && i < this.products.size(); ++i) {
            Product product = this.products.get(i);
            if (product .getString("aisle").toLowerCase()
                    .equals(category.getName().toLowerCase())
            ) {
                datasource.add(product);
            };
        }
        AnalyticsTracker.trackScreen("carte_u::produit::categorie " + category.getName(), "3");
        this.productAdapter = new ProductAdapter(this, datasource);
        // Switches from the suggestion list to the product list, so picking a category also leaves
        // the search result view.
        this.suggestList.setVisibility(View.GONE);
        this.productsList.setAdapter(this.productAdapter);
        this.productsList.setVisibility(View.VISIBLE);
    }

    private void searchProducts(String searchString) {
        // With no products loaded it returns at once: the list stays unchanged and the keyboard
        // stays open.
        if (this.products == null) return;
        ArrayList<Product> products = new ProductResults();
        for (int i = 0; i < this.products.size(); ++i) {
            Product product = this.products.get(i);
            // Uses a case-insensitive substring match, so the search "lait" keeps a product named
            // "LAIT UHT" and one named "Petit lait".
            if (product.getName().toLowerCase()
                    .contains(searchString.toLowerCase())
            ) {
                products.add(product);
            };
        }
        // Reports the search text and the number of matches as a string, for example "2" for the
        // two products above.
        AnalyticsTracker.trackSearch(searchString, "" + products.size());
        AnalyticsTracker.trackScreen("carte_u::produit::recherche-resultats", "3");
        this.productAdapter = new ProductAdapter(this, products);
        this.productsList.setAdapter(this.productAdapter);
        this.productsList.setVisibility(View.VISIBLE);
        this.suggestList.setVisibility(View.GONE);
        // Hide keyboard
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm =
                    (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onCategorySelected(int categoryPosition) {
        // Moves the highlight and redraws the strip before filtering, so the chosen chip and the
        // listed products stay in step.
        this.categories.setSelectedPosition(categoryPosition);
        this.categoryAdapter.notifyDataSetChanged();
        Category category = this.categories.get(categoryPosition);
        this.showCategory(category);
    }

    @Override
    public boolean onRequestResponse(int requestCode, Object responseObject, int extraCode) {
        switch (requestCode) {
            case 303:
                // The category request is sent only here, after products are stored, so categories
                // never appear before the list they filter is ready.
                this.products = app.parseProductList(responseObject);
                this.requestCategories(this);
                return true;
            case 306:
                // Ends the loader started in onCreate, whether or not the categories parse.
                this.hideProgress();
                CategoryResponse categoryResponse
                        = app.parseCategories(responseObject);
                this.categoryResponse = categoryResponse;
                this.loadCategories();
                return true;
        }
        // Codes other than 303 and 306 are not handled here and return false.
        return false;
    }

    private void loadCategories() {
        // A null parse result leaves the category strip and product list empty.
        if (this.categoryResponse != null) {
            this.categories = new CategoryDataSet(this.categoryResponse);
            this.categoryAdapter = new CategoryAdapter(this, this.categories);
            this.categoriesView.setAdapter(this.categoryAdapter);
            this.categoryAdapter.setListener(this);
            // Shows the first category at once. An exception from get(0), for example on an empty
            // set, is swallowed and no category is shown.
            try {
                this.showCategory(this.categories.get(0));
            } catch (Exception exception) {
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent;
        switch (parent.getId()) {
            case R.id.listViewSuggest:
                throw null;
            case R.id.listViewProducts:
                intent = new Intent(this, ProductDetailsActivity.class);
                // Uses the adapter built by the last showCategory or searchProducts call, so the
                // position refers to the list currently on screen.
                intent.putExtra("product", this.productAdapter.getItem(position));
                this.startActivity(intent);
                applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
                break;
        }
    }

    /**
     * The button is visible only when the shared list has at least one item, and its click
     * listener is attached only in that case.
     */
    private void updateShoppingListButton() {
        if (app.shoppingList != null
                && app.shoppingList.size() > 0
        ) {
            this.shoppingListButton.setVisibility(View.VISIBLE);
            this.shoppingListButton.setOnClickListener(this);
        } else {
            this.shoppingListButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // Hide and delete search after search
        if(this.categoriesView.getVisibility() == View.VISIBLE){
            super.onBackPressed();
        } else {
            // Hide keyboard
            View view = this.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm =
                        (InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            this.searchEdit.setVisibility(View.GONE);
            searchEdit.setText("");
            // Restores the browse layout that entering search hid: the category strip and then the
            // product list.
            this.categoriesView.setVisibility(View.VISIBLE);
            // Show back products
            this.productsList.setVisibility(View.VISIBLE);
            // Stays null if no category has been shown yet, and then the product list keeps
            // whatever adapter it last had.
            if (this.selectedCategory != null) {
                this.showCategory(this.selectedCategory);
            }
            this.closeSearchLayout.setVisibility(View.GONE);
        }
    }

    public void addToShoppingList(Product product, ImageView productImageView) {
        AnalyticsTracker.trackEvent(
                "3",
                "carte_u::ajouter-a-ma-liste::" + product .getName(),
                TrackingValues.NavigationSource.action
        );
        // Marks the product as exclusive before it is handed to addProductToList.
        product.put("is_exclu", true);
        // pendingParams is replaced, not merged, on every add.
        app.pendingParams = new ExtraMap();
        app.pendingParams.put("scheme", "magasinsu://MesExclusPromos");
        app.addProductToList(this, product, null);
        // The fly-to-cart animation runs only when the button is already shown; when the list was
        // empty the button is hidden, and onShoppingListUpdated shows it later.
        if (this.shoppingListButton.getVisibility() == View.VISIBLE) {
            app.animateAddToCart(this, productImageView, this.shoppingListButton, null);
        }
    }

    @Override
    protected void onShoppingListCleared(int quantity) {
        // Hides the button whatever quantity is reported.
        this.shoppingListButton.setVisibility(View.GONE);
    }

    @Override
    protected void onShoppingListUpdated() {
        this.updateShoppingListButton();
    }

    @Override
    public void onShoppingListsLoaded() {
        this.updateShoppingListButton();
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
    public void onRequestFailed(int requestCode, int errorCode, String errorMessage, int extraCode, Object extra) {
        // Logs the error and removes the loader without showing a message, so a failed request
        // leaves an empty screen.
        AppLogger.log("debug", errorMessage);
        this.hideProgress();
    }
}
