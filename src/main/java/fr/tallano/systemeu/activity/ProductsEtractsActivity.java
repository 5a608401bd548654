/*
 * Shows the products of one catalogue, either the one passed in the intent or the app's bonus
 * catalogue, grouped by category with a separate search mode. onCreate wires the views, opens the
 * local database and starts an asynchronous load. The result comes back through onRequestResponse,
 * which fills the categories and products fields, and showCategories then filters on the first
 * category. Category taps go through onCategorySelected and searches through searchProducts, and
 * both rebuild the product adapter from the same products field. Search mode is the state where
 * the category strip is hidden: the search button enters it and onBackPressed leaves it,
 * re-filtering on selectedCategory.
 */
package fr.tallano.systemeu.activity;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.format.DateFormat;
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

import adapter.CategoryAdapter;
import adapter.ProductModelAdapter;

import d1.TrackingValues.NavigationSource;

import base.BaseActivity;

import b3.CallbackListener;

import listener.CategorySelectionListener;

import n2.AppLogger;

import model.Catalogue;
import d3.Category;
import model.CategoryDataSet;
import d3.CategoryResponse;
import model.ProductList;
import model.Product;
import model.ProductModel;

import fr.magasinsu.app.R;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import q2.LocalStorage;
import q2.StorageManager;

import z2.AnalyticsTracker;

import o4.ExtraMap;

/**
 * Receives load results as a CallbackListener, item clicks from both list views through one
 * OnItemClickListener, and category taps from CategoryAdapter. Button clicks are dispatched by
 * view id in onClick.
 */
public class ProductsEtractsActivity extends BaseActivity implements CallbackListener, AdapterView.OnItemClickListener, CategorySelectionListener {

    private RelativeLayout backButton;

    private RecyclerView categoriesView;
    private RelativeLayout personalInfoButton;
    private RelativeLayout shoppingListButton;
    private RelativeLayout mentionsLegalesLayout;
    private RelativeLayout searchLayout;
    private RelativeLayout closeSearchLayout;
    /**
     * Full product set from the last successful load. It stays null until a response arrives, so
     * the filter and search code must check for null.
     */
    private ProductList products;
    /**
     * Null until a load response is parsed; showCategories does nothing while it is null.
     */
    private CategoryResponse categories;

    private LinearLayout personalInfoLayout;
    private TextView retailNameText;
    private TextView clientNameText;
    private TextView clientBonusText;
    private LinearLayout clientBonusLayout;
    private RelativeLayout separatorHeaderLayout;
    private EditText searchEditText;
    private ListView productListView;
    CategoryAdapter categoryAdapter;
    ProductModelAdapter productAdapter;
    private ListView suggestListView;

    private LocalStorage dataLoader;

     /**
      * Set to true only in onCreate, when the intent has no "catalogue" extra. It chooses the
      * legal-notice screen and is passed on to the product details.
      */
     private boolean isPromo = false;

    private ImageView clearImage;

    private String searchQuery;

    /**
     * Category last shown by filterProductsByCategory. onBackPressed applies it again to replace
     * search results with the category's products.
     */
    Category selectedCategory;
    /**
     * Wraps categories for the adapter and records the selected position.
     */
    CategoryDataSet categoryList;
    Catalogue  catalogue;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.a_products_etract);

        AnalyticsTracker.trackScreen("promotions::liste-promotions", "13");


        // Bouton retour / fermer
        backButton = (RelativeLayout) findViewById(R.id.RelativeLayoutBtnBack);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);

        // Bouton information personnelle
        personalInfoButton = (RelativeLayout) findViewById(R.id.relativeLayoutBtnInfoPerso);
        personalInfoButton.setVisibility(View.VISIBLE);
        personalInfoButton.setOnClickListener(this);


        mentionsLegalesLayout = (RelativeLayout) findViewById(R.id.layoutMentionsLegales);
        mentionsLegalesLayout.setOnClickListener(this);

        // Header
        clientBonusText = (TextView) findViewById(R.id.textViewClientBonusHeader);
        clientNameText = (TextView) findViewById(R.id.textViewClientNameHeader);
        retailNameText = (TextView) findViewById(R.id.textViewRetailNameHeader);
        personalInfoLayout = (LinearLayout) findViewById(R.id.linearLayoutPersonalInfo);

        separatorHeaderLayout = (RelativeLayout) findViewById(R.id.relativeLayoutSeparatorHeader);
        searchLayout = (RelativeLayout) findViewById(R.id.layoutSearch);
        searchLayout.setOnClickListener(this);
        closeSearchLayout = (RelativeLayout) findViewById(R.id.layoutCloseSearch);
        closeSearchLayout.setOnClickListener(this);
        clientBonusLayout = (LinearLayout) findViewById(R.id.linearLayoutClientBonus);

        searchEditText = (EditText) findViewById(R.id.editTextSearch);
        // The search field stays hidden until the search layout is clicked.
        searchEditText.setVisibility(View.GONE);

        new StorageManager();

        // Keeps showCategories inert until a load response has been parsed.
        categories = null;

        shoppingListButton = (RelativeLayout) findViewById(R.id.btnVoirShoppingList);

        initLayout();

        // The shopping-list button starts visible only when the app's shopping list already has
        // items.
        refreshShoppingListButton();

        dataLoader = new LocalStorage(getApplicationContext());

        try {

            // A failure here is only printed, and openDatabase below still runs.
            dataLoader.createDatabase();

        } catch (IOException e) {
            e.printStackTrace();
        }

        dataLoader.openDatabase();

        updateHeader();

        // Horizontal and not reversed, so the categories form a strip that scrolls left to right.
        LinearLayoutManager linearLayoutManager =
                new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);

        categoriesView = (RecyclerView) findViewById(R.id.recyclerCategories);
        categoriesView.setLayoutManager(linearLayoutManager);
        categoriesView.setItemAnimator(new DefaultItemAnimator());

        productListView = (ListView) findViewById(R.id.listViewProducts);
        // Both list views share this listener, and onItemClick tells them apart by the parent's
        // id.
        productListView.setOnItemClickListener(this);

        suggestListView = (ListView) findViewById(R.id.listViewSuggest);
        suggestListView.setOnItemClickListener(this);

        clearImage = (ImageView) findViewById(R.id.imageClear);

        clearImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting an empty text triggers the TextWatcher below, which hides this clear
                // icon again.
                searchEditText.setText("");
            }
        });

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action runs a search. An empty field still consumes
                // the action without searching, and any other action returns false so the default
                // handling applies.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (searchEditText.getText().toString().length() > 0)
                    {
                        searchProducts(searchEditText.getText().toString());
                    }
                    return true;
                }
                return false;
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear icon follows the text length: typing "a" shows it, and deleting that
                // character hides it.
                searchQuery = searchEditText.getText().toString();

                // Display clear button
                if (searchQuery.length() > 0)
                    clearImage.setVisibility(View.VISIBLE);
                else
                    clearImage.setVisibility(View.GONE);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        RelativeLayout categoryListLayout = (RelativeLayout) findViewById(R.id.RelativeLayoutListCategories);

        // The branch taken here decides isPromo, which later selects the legal-notice screen and
        // is passed on to the product details. Load results arrive in onRequestResponse.
        if (getIntent().hasExtra("catalogue")) {
            // The catalogue extra must be a serialized HashMap. The load request passes this
            // activity as its callback.
            catalogue = new Catalogue((HashMap) getIntent().getSerializableExtra("catalogue"));
             app.loadEtractCatalogue(catalogue.getId(), ProductsEtractsActivity.this);
        }
         else {

            isPromo= true;
            // No catalogue extra means promotions mode: the app's bonus catalogue is used, and the
            // request also sends the current retail id.
            catalogue = app.catalogueBonus;
            app.loadPromotionsCatalogue(catalogue.getId(), app.retail.getId(), ProductsEtractsActivity.this);

        }

        // The title and dates are filled only when a catalogue is present. Otherwise the labels
        // keep their layout defaults.
        if(catalogue != null)
        {
            TextView titleLabelText = (TextView) findViewById(R.id.titleCatalogue);
            titleLabelText.setText(catalogue.getTitle());

            Date dStart = catalogue.getStartDate();

            Date dEnd = catalogue.getEndDate();

            String dateText = "";

            TextView valueLabelText = (TextView) findViewById(R.id.dateCatalogue);

            // With both dates, the TextDateDuAu string gets two formatted dates. With only the end
            // date, TextDateAu gets one, and with only the start date, TextDateDu gets one. With
            // neither, the label is set to an empty string. Each formatted date carries a leading
            // space, and all but the end date in the first case also carry a trailing space.
            if (dStart != null && dEnd != null) {
                dateText = String.format(getBaseContext().getResources().getString(R.string.TextDateDuAu), DateFormat.format(" dd/MM/yyyy ", dStart).toString(), DateFormat.format(" dd/MM/yyyy", dEnd).toString());
            } else if (dEnd != null) {
                dateText = String.format(getBaseContext().getResources().getString(R.string.TextDateAu), DateFormat.format(" dd/MM/yyyy ", dEnd).toString());
            } else if (dStart != null) {
                dateText = String.format(getBaseContext().getResources().getString(R.string.TextDateDu), DateFormat.format(" dd/MM/yyyy ", dStart).toString());
            }

            valueLabelText.setText(dateText);
        }


        // A Handler created here uses the main thread's looper, so onLayoutReady runs after
        // onCreate returns, on a later turn of the message loop.
        Handler h = new Handler();

        h.post(new Runnable() {

            @Override
            public void run() {
                onLayoutReady();
            }
        });

    }


    /**
     * Adds the product to the shopping list and records where it came from, so it can be reopened
     * in this screen with the same catalogue.
     */
    public void openEtractProduct(Product  product, ImageView imageView) {

        AnalyticsTracker.trackEvent("13", "ajout-produit::liste", NavigationSource.action);

        // The product is flagged as coming from an etract before it is opened. pendingParams is
        // replaced rather than merged, and it points back to the Etract scheme with the current
        // catalogue.
        product.put("is_etract", true);

        app.pendingParams = new ExtraMap();
        app.pendingParams.put("scheme", "magasinsu://Etract");
        app.pendingParams.put("catalogue", catalogue);

        app.addProductToList(this, product, null);
        // The fly-to-cart animation runs only if the button is already visible, and the button is
        // hidden while the shopping list is empty.
        if (shoppingListButton.getVisibility() == View.VISIBLE) {
            app.animateAddToCart(this, imageView, shoppingListButton, null);
        }

    }


    @Override
    protected void onShoppingListUpdated(){

        refreshShoppingListButton();

    }

    /**
     * The argument is not used: the button is hidden whenever the list is cleared.
     */
    @Override
    protected void onShoppingListCleared(int i) {
        shoppingListButton.setVisibility(View.GONE);
    }

    /**
     * A null shopping list is treated as empty. The click listener is attached again on each call
     * that finds items, which has no extra effect.
     */
    private void refreshShoppingListButton()
    {
        if(app.shoppingList != null && app.shoppingList.size() > 0) {
            shoppingListButton.setVisibility(View.VISIBLE);
            shoppingListButton.setOnClickListener(this);
        }
        else
            shoppingListButton.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // A visible category strip means the screen is in browse mode, so back closes the
        // activity. Otherwise back leaves search mode.
        if(categoriesView.getVisibility() == View.VISIBLE) {
            super.onBackPressed();
        }
        else {

            View view = this.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }


            searchEditText.setVisibility(View.GONE);
            // Clearing the text also hides the clear icon through the TextWatcher.
            searchEditText.setText("");
            categoriesView.setVisibility(View.VISIBLE);

            productListView.setVisibility(View.VISIBLE);

            // filterProductsByCategory replaces the search results and hides the suggestion list.
            // If no category has been selected yet, the product list keeps its current adapter.
            if(selectedCategory != null) {
                filterProductsByCategory(selectedCategory);
            }

            closeSearchLayout.setVisibility(View.GONE);

        }
    }

    /**
     * The app-level data notifications below need no action on this screen.
     */
    @Override
    public void onCatalogueUpdated() {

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

    /**
     * Shopping lists can finish loading after onCreate, so the button is re-evaluated here.
     */
    @Override
    public void onShoppingListsLoaded() {
        refreshShoppingListButton();
    }

    @Override
    public void refreshHeader() {

    }


    @Override
    public void onClick(View v) {
        // Every button registered with this listener in onCreate and refreshShoppingListButton is
        // handled by its id here.
        switch(v.getId())
        {

            case R.id.RelativeLayoutBtnBack:

                onBackPressed();

                break;

            case R.id.relativeLayoutBtnInfoPerso:

                // Users with an account go to their personal information. Others are sent to the
                // welcome screen with a slide transition.
                if (app.hasAccount()) {
                    AnalyticsTracker.trackEvent("9", "header::acces_espaceu", NavigationSource.navigation);
                    Intent i = new Intent(this, PersonalInformationActivity.class);
                    startActivity(i);
                }
                else
                {
                    Intent intent1 = new Intent(ProductsEtractsActivity.this, WelcomeActivity.class);
                    startActivity(intent1);
                    this.applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
                }
                break;

            case R.id.btnVoirShoppingList :

                app.showShoppingListPicker(ProductsEtractsActivity.this);
                break;

            case R.id.layoutMentionsLegales :

                Intent intent;

                // The isPromo value chosen in onCreate selects which legal-information screen
                // opens.
                if(isPromo)
                {
                   intent = new  Intent(ProductsEtractsActivity.this, MentionsLegalesActivity.class);
                }
                else
                {
                    intent = new  Intent(ProductsEtractsActivity.this, InformationsActivity.class);

                }

                startActivity(intent);
                this.applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
                break;

            case R.id.layoutSearch :

                // Search opens only from browse mode, so tapping again while searching does
                // nothing.
                if(categoriesView.getVisibility() == View.VISIBLE) {

                    AnalyticsTracker.trackScreen("promotions::recherche-promotions", "13");
                    AnalyticsTracker.trackEvent("13", "recherche", NavigationSource.action);

                    categoriesView.setVisibility(View.GONE);
                    productListView.setVisibility(View.GONE);
                    suggestListView.setVisibility(View.VISIBLE);

                    searchEditText.setText("");
                    searchEditText.setVisibility(View.VISIBLE);
                    InputMethodManager im = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
                    im.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);

                    // After 200 ms, a synthetic down and up touch at the field's origin focuses
                    // the field. This makes the keyboard appear once the field has become visible.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {

                            final MotionEvent motionEvent = MotionEvent.obtain(
                                    SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                                    MotionEvent.ACTION_DOWN, 0, 0, 0);

                            searchEditText.dispatchTouchEvent(motionEvent);

                            final MotionEvent motionEvent2 = MotionEvent.obtain(
                                    SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                                    MotionEvent.ACTION_UP, 0, 0, 0);

                            searchEditText.dispatchTouchEvent(motionEvent2);

                        }
                    }, 200);
                }

                 break;

            case R.id.layoutCloseSearch :

                // Clears the query and hides this button only. Returning to the category view is
                // left to onBackPressed.
                searchEditText.setText("");
                closeSearchLayout.setVisibility(View.GONE);

                break;
        }
    }
    /**
     * Builds a new list and adapter on each call rather than changing the existing adapter. The
     * suggestion list is hidden and the product list shown.
     */
    private void filterProductsByCategory(Category category) {

        selectedCategory = category;

        // récuperer la liste des produits de la catégorie
        ProductList prodList =  new ProductList();

        // récuperer la liste des produits de la catégorie
        // With no products loaded yet, the category shows an empty list.
        for(int i= 0; products != null && i< products.size(); i++)
        {
            ProductModel product = products.get(i);

            // The category name is lowercased before matching, so product category entries must be
            // lowercase to match.
            if(product.getCategories().contains(selectedCategory.getName().toLowerCase())) prodList.add(product);

        }

        // Updating the product adapter
        productAdapter = new ProductModelAdapter(ProductsEtractsActivity.this, prodList);

        suggestListView.setVisibility(View.GONE);
        productListView.setAdapter(productAdapter);
        productListView.setVisibility(View.VISIBLE);
    }
    /**
     * Matches products whose name contains the query, ignoring case. For example, "LAIT" matches a
     * product named "Lait entier". With nothing loaded it returns at once and leaves the views as
     * they are. No match gives an empty list.
     */
    private void searchProducts(String query)
    {
        if (products == null) return;

        ProductList filteredProducts =  new ProductList();

        Iterator<ProductModel> iterator = products.iterator();

        while (iterator.hasNext()) {
            ProductModel product = iterator.next();

            if (product.getName().toLowerCase().contains(query.toLowerCase())) {
                filteredProducts.add(product);
            }
        }

        // Updating the product adapter
        productAdapter = new ProductModelAdapter(ProductsEtractsActivity.this, filteredProducts);

        productListView.setAdapter(productAdapter);
        productListView.setVisibility(View.VISIBLE);
        suggestListView.setVisibility(View.GONE);

        // Dismissing the keyboard
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
    /**
     * Fills the header for three cases. With an account only, a welcome line is shown. With a
     * retail only, the retail name is shown and the method returns early. With both, both are
     * shown. With neither, the personal-info block is hidden.
     */
    public void updateHeader() {
        if(retailNameText != null && clientNameText != null)
        {
            if(app.retail != null || app.account != null)
            {
                personalInfoLayout.setVisibility(View.VISIBLE);

                if(app.account != null && app.retail == null){
                    String nom = "";
                    String prenom = "";

                    if (app.account.getLastName() != null)
                        nom = app.account.getLastName();

                    if (app.account.getFirstName() != null)
                        prenom = app.account.getFirstName();

                    retailNameText.setText("");
                    retailNameText.setVisibility(View.INVISIBLE);

                    // Null name parts become empty strings. Html.fromHtml turns any markup or
                    // entities in the names into plain text before joining them with spaces.
                    clientNameText.setText(getString(R.string.TxtBienvenue) + " "+ app.account.getCivility(getApplicationContext())+" " + Html.fromHtml(nom) +" "+ Html.fromHtml(prenom));
                }
                else
                {

                    if(app.account == null && app.retail != null)
                    {
                        retailNameText.setText(app.retail.getName());
                        retailNameText.setVisibility(View.VISIBLE);
                        clientNameText.setText("");
                        clientNameText.setVisibility(View.INVISIBLE);
                        clientBonusText.setText("");
                        clientBonusLayout.setVisibility(View.INVISIBLE);
                        // The bonus and separator stay hidden in this case, and the early return
                        // skips the bonus check at the end.
                        separatorHeaderLayout.setVisibility(View.INVISIBLE);
                        // Without an account there is no bonus to show
                        return;
                    }
                    else {

                        String name = "";
                        String firstName = "";

                        if (app.account.getLastName() != null)
                            name = app.account.getLastName();

                        if (app.account.getFirstName() != null)
                            firstName = app.account.getFirstName();

                        retailNameText.setText(app.retail.getName());
                        retailNameText.setVisibility(View.VISIBLE);

                        clientNameText.setText(getString(R.string.TxtBienvenue) + " " + app.account.getCivility(getApplicationContext()) + " " + Html.fromHtml(name) + " " + Html.fromHtml(firstName));
                    }
                }

                clientNameText.setVisibility(View.VISIBLE);
                // This step is reached only when an account exists, because the retail-only case
                // has already returned.
                clientBonusText.setText(app.account.getBonusText());
                clientBonusLayout.setVisibility(View.VISIBLE);
                separatorHeaderLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                personalInfoLayout.setVisibility(View.GONE);
            }
        }


            // Runs even when the header text views are null. A null bonus hides the bonus block
            // and separator shown just above, and any other bonus shows them with the bonus text.
            if(app.account != null)
            {
                if(app.account.getBonus() == null)
                {
                    clientBonusLayout.setVisibility(View.INVISIBLE);
                    separatorHeaderLayout.setVisibility(View.INVISIBLE);
                }
                else
                {
                    clientBonusLayout.setVisibility(View.VISIBLE);
                    separatorHeaderLayout.setVisibility(View.VISIBLE);
                    clientBonusText.setText(app.account.getBonusText());
                }
            }

    }
    @Override
    public void onRequestFailed(int requestCode, int statusCode, String error, int extraCode,
                               Object errorResponse) {
        // Only logging and hiding the progress happen here. categories and products keep their
        // previous values, so a first-load failure leaves the screen empty.
        AppLogger.log("debug", error);
        hideProgress();
    }
    /**
     * CategoryAdapter calls this through setListener in showCategories. The position indexes
     * categoryList, which is redrawn to mark the selection before the products are filtered.
     */
    @Override
    public void onCategorySelected(int position) {

        // Updating the category list
        categoryList.setSelectedPosition(position);
        categoryAdapter.notifyDataSetChanged();

        // Filtering the products
        Category cat = categoryList.get(position);
        filterProductsByCategory(cat);
    }
    @Override
    public boolean onRequestResponse(int code, Object response, int extraCode) {
        // Codes 501 and 504 carry one map with a list of category names and a list of product
        // maps. Codes 303 and 306 are also consumed, and any other code returns false.
        if( code == 501 || code == 504) {
            hideProgress();

            ExtraMap map = (ExtraMap) response;

            // Categories and products are parsed in separate try blocks. A failure in one leaves
            // the matching field at its previous value, which is null on the first load, and the
            // other is still parsed.
            try {

                Object[] categoryObjects = map.getArray("categories_list");
                CategoryResponse categoryResponse = new CategoryResponse();
                // Each entry is a bare name wrapped into a map under "name". For example, a list
                // of two names gives two Category objects.
                for (Object objCategory: categoryObjects){
                    ExtraMap category = new ExtraMap();
                    category.put("name",objCategory);
                    categoryResponse.add(new Category(category));
                }
                categories = categoryResponse;


            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                Object[] productObjects = map.getArray("products_list");
                ProductList productList =  new ProductList();
                for(Object objProduct: productObjects){
                    // Every entry must be an ExtraMap. A failing cast ends the loop before
                    // products is assigned.
                    ExtraMap mapProduct = (ExtraMap) objProduct;
                    productList.add(new ProductModel(mapProduct));
                }
                products = productList;

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Runs even after a parse failure, and does nothing if categories is still null.
            showCategories();

            return true;
        } else if (code == 303) {
            return true;

        } else if(code == 306){
            hideProgress();
            // Only the categories are replaced here. products keeps whatever the last 501 or 504
            // response set.
            categories = app.parseCategories(response);
            showCategories();
            return true;
        }
        return false;

    }
    /**
     * Builds a new dataset and adapter on each call, then filters on the first category. An empty
     * category list leaves the product list untouched.
     */
    private void showCategories() {
        if(categories != null) {

            // Loading the categories
            categoryList = new CategoryDataSet(categories);
            categoryAdapter = new CategoryAdapter(ProductsEtractsActivity.this, categoryList);

            // Update the category recycler view
            categoriesView.setAdapter(categoryAdapter);
            categoryAdapter.setListener(this);

            if (categoryList.size() > 0)
            {
                filterProductsByCategory(categoryList.get(0));
            }

        }
    }
    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {


        switch (parent.getId()) {
            case R.id.listViewProducts:

                Intent intent = new Intent(this, ProductDetailsEtractActivity.class);
                // The position indexes whichever adapter the last filter or search installed, so
                // the product passed on is the one shown at that row.
                intent.putExtra("product", productAdapter.getItem(position));
                intent.putExtra("catalogue", catalogue);
                intent.putExtra("is_promo", isPromo);
                startActivity(intent);
                this.applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
                break;

            case R.id.listViewSuggest:

                throw new NullPointerException();

            default:
                break;
        }



    }

}
