/*
 * Exercises the store's catalogues under Robolectric. This covers the home page's catalogue list
 * and its promo web view, the e-tract and exclusive-product lists with their category chips and
 * search, the two product detail screens, the login a guest's add asks for, and the link hosts
 * opened by the main and start screens. Most tests begin with mainOfMarie and then follow the app
 * from screen to screen, where next takes the intent the previous screen queued and starts that
 * activity with it. List contents are read by building each adapter row view, so they reflect the
 * adapter's data rather than what is laid out. The fields mainScreen and last carry state between
 * helpers within one test.
 */
package fr.tallano.systemeu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import d3.ShoppingList;
import fr.magasinsu.app.R;
import fr.tallano.systemeu.activity.MainActivity;
import fr.tallano.systemeu.activity.ProductDetailsActivity;
import fr.tallano.systemeu.activity.ProductDetailsEtractActivity;
import fr.tallano.systemeu.activity.ProductsEtractsActivity;
import fr.tallano.systemeu.activity.ProductsExcluActivity;
import fr.tallano.systemeu.activity.SplashActivity;
import fragment.AgendaTabFragment;
import fragment.CardTabFragment;
import fragment.ListsTabFragment;
import fragment.StoreTabFragment;
import o4.ExtraMap;
import r2.AddedToListDialog;
import r2.LoginDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Catalogues, promotions, e-tracts, exclusive products and the main screen's links. */
public class CataloguesTest extends AppTestBase {
    /**
     * The catalogue's path follows this base. With store 101 the path starts 0101, and without a
     * store it starts National, as the assertions below show.
     */
    private static final String PROMOS = "https://promos.retailer.example/index-promo.html#/cata/";

    /**
     * Kept so logInFromTheDialog can deliver the login's return to the same running main screen.
     */
    private ActivityController<MainActivity> mainScreen;
    /**
     * Holds the last intent nextScreen or logInFromTheDialog read, so a test that only got a class
     * name back can still inspect the extras.
     */
    private Intent last;

    /** Marie logged in with her store (101), on the main screen with its catalogues and lists. */
    private MainActivity mainOfMarie() {
        logIn(MARIE);
        atStore(101);
        mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        // The three fields are filled by separate requests, and waiting for all of them keeps
        // tests from reading half-loaded data.
        waitUntil(() -> app.catalogueTracts != null && app.catalogueBonus != null && app.shoppingList != null);
        return mainScreen.get();
    }

    /** The home page's catalogue list, once the store's two current catalogues are shown. */
    private ListView homeCatalogues(MainActivity main) {
        ListView list = main.findViewById(R.id.pageList);
        // The count of 2 is the store's two current catalogues; a smaller count means the list is
        // not loaded yet.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        return list;
    }

    /**
     * Consumes the next queued intent and fails if it is for another screen.
     */
    private <T extends Activity> T next(Class<T> screen) {
        Intent intent = nextStarted();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return start(screen, intent);
    }

    /** The app's screen started last (the main screen's permission requests aside), or null. */
    private String nextScreen() {
        // Component-less intents, the permission requests, are consumed and skipped. The regex
        // keeps only what follows the last dot, so fr.tallano.systemeu.activity.MainActivity
        // becomes MainActivity.
        for (Intent next = nextStarted(); next != null; next = nextStarted()) {
            if (next.getComponent() != null) {
                last = next;
                return next.getComponent().getClassName().replaceAll(".*\\.", "");
            }
        }
        return null;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        // A null convertView makes getView inflate a fresh row each time. A null adapter yields an
        // empty list instead of failing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.rowTitle)).getText().toString());
        }
        return names;
    }

    /** The chips' names, once the screen's categories have arrived. */
    private List<String> chips(RecyclerView row) {
        waitUntil(() -> row.getAdapter() != null);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < row.getAdapter().getItemCount(); i++) {
            // Builds and binds a new view-type-0 holder for each position, so chips are read even
            // where the RecyclerView has laid nothing out; the chip's item view is itself the
            // TextView.
            RecyclerView.ViewHolder holder = row.getAdapter().createViewHolder(row, 0);
            row.getAdapter().bindViewHolder(holder, i);
            names.add(((TextView) holder.itemView).getText().toString());
        }
        return names;
    }

    private static void tapChip(RecyclerView row, int position) {
        // Unlike chips, tapping needs a laid-out holder, because findViewHolderForAdapterPosition
        // returns null for a position that is not on screen.
        row.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static void search(Activity screen, String text) {
        EditText field = screen.findViewById(R.id.editTextSearch);
        field.setText(text);
        // Filtering is triggered by the keyboard's search action; setting the text alone is not
        // enough.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static void tapAdd(ListView list, int row) {
        // The add button is taken from a freshly built row, so its click listener must be attached
        // in getView.
        list.getAdapter().getView(row, null, list).findViewById(R.id.rowAction).performClick();
    }

    @Test
    public void aCatalogueOfTheHomePageOpensItsPromoWebViewAndBackWalksItsHistory() {
        MainActivity main = mainOfMarie();
        ListView catalogues = homeCatalogues(main);
        // Row 1's action button opens the web view in place, whereas clicking a whole row opens
        // the e-tract screen.
        catalogues.getAdapter().getView(1, null, catalogues).findViewById(R.id.rowAction).performClick();
        WebView web = main.findViewById(R.id.catalogWebView);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(PROMOS + "0101/special/provence/first/webview", shadowOf(web).getLastLoadedUrl());
        // The user follows a link inside the catalogue: one page to walk back, then the web view closes.
        shadowOf(web).pushEntryToHistory(PROMOS + "0101/special/provence/first/webview");
        shadowOf(web).pushEntryToHistory(PROMOS + "0101/special/provence/2/webview");
        main.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(View.VISIBLE, web.getVisibility());
        main.onBackPressed();
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.systemUContentLayout).getVisibility());
        // Without a store, the national catalogue's page.
        main.showPromoWebView(app.catalogueTracts.get(0), null);
        assertEquals(PROMOS + "National/prix/rentree/first/webview", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void aCatalogueRowOpensItsEtractFilteredByChipAndSearchedByName() {
        // Clicking row 0 itself, not its action button, opens catalogue 11's e-tract.
        homeCatalogues(mainOfMarie()).performItemClick(null, 0, 0);
        ProductsEtractsActivity etract = next(ProductsEtractsActivity.class);
        RecyclerView chipRow = etract.findViewById(R.id.recyclerCategories);
        ListView products = etract.findViewById(R.id.listViewProducts);
        // chips waits until the categories arrive, so the rows read after it are already filtered
        // by the first chip.
        assertEquals(List.of("Épicerie", "Boissons", "Frais"), chips(chipRow));
        assertEquals("Les prix de la rentrée", text(etract, R.id.titleCatalogue));
        assertTrue(text(etract, R.id.dateCatalogue).matches("Du \\d\\d/\\d\\d/\\d{4} au \\d\\d/\\d\\d/\\d{4}"));
        assertEquals("Magasin du Vieux-Port", text(etract, R.id.textViewRetailNameHeader));
        assertEquals(List.of("Pâtes coquillettes 500 g"), rows(products));
        tapChip(chipRow, 1);
        // Chip 1 switches the list from the groceries product to the drinks product.
        assertEquals(List.of("Jus d'orange 1 L"), rows(products));

        etract.findViewById(R.id.layoutSearch).performClick();
        assertEquals(View.GONE, chipRow.getVisibility());
        // An empty search hides the product list instead of showing every product.
        search(etract, "");
        assertEquals(View.GONE, products.getVisibility());
        // Upper-case YAOURT still finds the yogurt row, so the search ignores case.
        search(etract, "YAOURT");
        assertEquals(List.of("Yaourts nature x 8"), rows(products));
        etract.findViewById(R.id.imageClear).performClick();
        assertEquals("", text(etract, R.id.editTextSearch));
        ((EditText) etract.findViewById(R.id.editTextSearch)).setText("jus");
        etract.findViewById(R.id.layoutCloseSearch).performClick();
        assertEquals("", text(etract, R.id.editTextSearch));
        assertEquals(View.GONE, etract.findViewById(R.id.layoutCloseSearch).getVisibility());
        // Back leaves search mode and restores the chip filter last chosen, not the search
        // results.
        etract.onBackPressed();
        assertEquals(View.VISIBLE, chipRow.getVisibility());
        assertEquals(List.of("Jus d'orange 1 L"), rows(products));

        // The detail intent carries the product and its catalogue as serializable ExtraMap extras;
        // catalogue 11 is the first home row.
        products.performItemClick(null, 0, 0);
        Intent detail = nextStarted();
        assertEquals(ProductDetailsEtractActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Jus d'orange 1 L", ((ExtraMap) detail.getSerializableExtra("product")).getString("name"));
        assertEquals("11", ((ExtraMap) detail.getSerializableExtra("catalogue")).getString("id"));
    }

    @Test
    public void thePromotionsOfTheStoreAreTheCardCatalogueOffersAndOneGoesToAList() {
        // The promotions button reuses ProductsEtractsActivity with the card catalogue, which has
        // its own title and a fourth chip.
        mainOfMarie().findViewById(R.id.btnPromotions).performClick();
        ProductsEtractsActivity promos = next(ProductsEtractsActivity.class);
        ListView products = promos.findViewById(R.id.listViewProducts);
        assertEquals(List.of("Épicerie", "Boissons", "Frais", "Maison"), chips(promos.findViewById(R.id.recyclerCategories)));
        assertEquals("Exclusivités carte", text(promos, R.id.titleCatalogue));
        assertEquals(List.of("Pâtes coquillettes 500 g", "Huile d'olive vierge extra 1 L"), rows(products));

        // Row 1's add opens a list picker. Position 1 is checked to be the Apéritif list before it
        // is tapped, so the index cannot silently point elsewhere.
        tapAdd(products, 1);
        ListView lists = ShadowDialog.getLatestDialog().findViewById(R.id.listViewShoppingList);
        assertEquals("Apéritif", app.shoppingList.get(1).getLabel());
        lists.performItemClick(null, 1, 1);
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AddedToListDialog);
        // A null pendingParams means the add went through without any login detour.
        assertNull(app.pendingParams);
        // The local lists change only after refreshAccount reloads them, hence the wait on the
        // product count.
        app.refreshAccount();
        waitUntil(() -> app.shoppingList.get(1).getArray("list_products").length == 1);
        ShoppingList aperitif = app.shoppingList.get(1);
        assertEquals("Huile d'olive vierge extra 1 L", ((ExtraMap) aperitif.getArray("list_products")[0]).getString("name"));
        // Promotions have the legal notice (a given catalogue the information page).
        promos.findViewById(R.id.layoutMentionsLegales).performClick();
        assertEquals("MentionsLegalesActivity", nextScreen());
    }

    @Test
    public void anEtractOfferShowsItsWholeOffer() {
        homeCatalogues(mainOfMarie()).performItemClick(null, 0, 0);
        ProductsEtractsActivity etract = next(ProductsEtractsActivity.class);
        RecyclerView chipRow = etract.findViewById(R.id.recyclerCategories);
        ListView products = etract.findViewById(R.id.listViewProducts);
        chips(chipRow);
        products.performItemClick(null, 0, 0);
        ProductDetailsEtractActivity pasta = next(ProductDetailsEtractActivity.class);
        assertEquals("Pâtes coquillettes 500 g", text(pasta, R.id.textViewName));
        // Prices use a comma decimal separator and a trailing euro sign.
        assertEquals("0,89 €", text(pasta, R.id.tvLabelPrice));
        assertEquals("1,20 €", text(pasta, R.id.tvCrossedPrice));
        assertEquals("Soit", text(pasta, R.id.tvLabelBeforePrice));
        // Worked unit price: 0,89 € for 500 g doubles to 1,78 € per kg.
        assertEquals("1,78 € le kg", text(pasta, R.id.tvWeigthPrice));
        assertEquals("-25 % immédiatement", text(pasta, R.id.tvLabelMechanic));
        assertEquals(View.VISIBLE, pasta.findViewById(R.id.layoutMechanic).getVisibility());
        // The offer's mechanic colour is applied both to the mechanic text and to the left block's
        // background.
        assertEquals(0xFF00828C, ((TextView) pasta.findViewById(R.id.tvLabelMechanic)).getCurrentTextColor());
        assertEquals(0xFF00828C, ((GradientDrawable) pasta.findViewById(R.id.layoutLeft).getBackground()).getColor().getDefaultColor());
        assertEquals(View.VISIBLE, pasta.findViewById(R.id.imgCarte).getVisibility());
        assertEquals(1, ((ViewGroup) pasta.findViewById(R.id.layoutPicts)).getChildCount());
        ViewGroup labelled = pasta.findViewById(R.id.layoutVsas);
        assertEquals(2, labelled.getChildCount());
        assertEquals("Fabriqué en France", ((TextView) labelled.getChildAt(1).findViewById(R.id.tvLabel)).getText().toString());
        assertEquals(1, ((ViewGroup) pasta.findViewById(R.id.layoutOther)).getChildCount());
        // The product's period is shown without the year, unlike the catalogue header's dates.
        assertTrue(text(pasta, R.id.tvDatePeriod).matches("Du \\d\\d/\\d\\d au \\d\\d/\\d\\d"));
        assertEquals("Les prix de la rentrée", text(pasta, R.id.titleCatalogue));
        // The detail repeats the list screen's catalogue header unchanged.
        assertEquals(text(etract, R.id.dateCatalogue), text(pasta, R.id.dateCatalogue));

        // Another offer: its own colours and lot price, no other pictures.
        tapChip(chipRow, 1);
        products.performItemClick(null, 0, 0);
        ProductDetailsEtractActivity juice = next(ProductDetailsEtractActivity.class);
        assertEquals("Jus d'orange 1 L", text(juice, R.id.textViewName));
        // A lot price for two units, with its description shown.
        assertEquals("3,15 € les 2", text(juice, R.id.tvLotPrice));
        assertEquals(View.VISIBLE, juice.findViewById(R.id.tvDescriptionLotPrice).getVisibility());
        assertEquals(0xFFFFD500, ((GradientDrawable) juice.findViewById(R.id.layoutRight).getBackground()).getColor().getDefaultColor());
        assertEquals(juice.getResources().getColor(R.color.colorRed), ((TextView) juice.findViewById(R.id.tvLabelMechanic)).getCurrentTextColor());
        // This offer has no other pictures, so the whole bottom block is hidden.
        assertEquals(View.GONE, juice.findViewById(R.id.layoutBottom).getVisibility());
    }

    @Test
    public void anEtractWithoutDatesOrProductsOpensWithoutThem() {
        // Only the store is set; no account is logged in.
        atStore(101);
        ExtraMap undated = new ExtraMap();
        undated.put("id", 99); // unknown: no products arrive
        undated.put("title", "Sans dates");
        ProductsEtractsActivity etract = start(ProductsEtractsActivity.class, new Intent().putExtra("catalogue", undated));
        // A catalogue without dates gets an empty date line rather than a failure.
        assertEquals("", text(etract, R.id.dateCatalogue));
        settle();
        // categories (306) before any product: the first one shows no product
        etract.onRequestResponse(306, reply(l -> app.requestCataloguePage(1, app.retail, Map.of("id", 11), 306, l)), 0);
        assertEquals(List.of(), rows(etract.findViewById(R.id.listViewProducts)));
    }

    /** The card tab's exclusive products button. */
    private ProductsExcluActivity openExclusives(MainActivity main) {
        // Settling lets the card tab finish loading before its exclusives button is pressed.
        main.showCardTab();
        settle();
        main.findViewById(R.id.btnExclu).performClick();
        return next(ProductsExcluActivity.class);
    }

    @Test
    public void theExclusiveProductsAreFilteredByAisleSearchedAndOpened() {
        ProductsExcluActivity exclu = openExclusives(mainOfMarie());
        RecyclerView chipRow = exclu.findViewById(R.id.recyclerCategories);
        ListView products = exclu.findViewById(R.id.listViewProducts);
        assertEquals(List.of("Épicerie", "Boissons", "Frais", "Maison"), chips(chipRow));
        // Before any chip is tapped, the list shows the products of the first aisle, Épicerie, in
        // the order the exclusives give them.
        assertEquals(List.of("Huile d'olive vierge extra 1 L", "Pâtes coquillettes 500 g"), rows(products));
        // Chip 3 is Maison, which has only the sponges.
        tapChip(chipRow, 3);
        assertEquals(List.of("Éponges x 4"), rows(products));

        exclu.findViewById(R.id.layoutSearch).performClick();
        search(exclu, "EAU");
        assertEquals(List.of("Eau minérale 6 x 1,5 L"), rows(products));
        Bundle hit = null;
        // Keeps the parameters of the last logged event named search.
        for (FirebaseAnalytics.Event event : FirebaseAnalytics.getInstance(app).getLoggedEvents()) {
            if (event.name.equals("search")) hit = event.params;
        }
        assertEquals("EAU", hit.getString("search_term"));
        // The result count is logged as a string, not a number.
        assertEquals("1", hit.getString("result_count"));

        products.performItemClick(null, 0, 0);
        Intent detail = nextStarted();
        assertEquals(ProductDetailsActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Eau minérale 6 x 1,5 L", ((ExtraMap) detail.getSerializableExtra("product")).getString("name"));
    }

    @Test
    public void anExclusiveProductShowsItsPriceOfferPeriodAndDescription() {
        ProductsExcluActivity exclu = openExclusives(mainOfMarie());
        ListView products = exclu.findViewById(R.id.listViewProducts);
        chips(exclu.findViewById(R.id.recyclerCategories));
        // Position 1 of the first aisle's list is the pasta.
        products.performItemClick(null, 1, 1);
        ProductDetailsActivity detail = next(ProductDetailsActivity.class);
        assertEquals("Pâtes coquillettes 500 g", text(detail, R.id.textViewName));
        assertEquals("0,89 €", text(detail, R.id.textViewPrice));
        // The period of the exclusive products' catalogue (today-2 to today+12), not of the product's first one.
        DateTimeFormatter day = DateTimeFormatter.ofPattern("dd/MM/yyyy");
        assertEquals("Pour l'achat du " + LocalDate.now().minusDays(2).format(day) + " au " + LocalDate.now().plusDays(12).format(day),
                text(detail, R.id.textViewDate));
        // The description is loaded into the web view as HTML data.
        assertEquals("<p>Pâtes de blé dur.</p>", shadowOf((WebView) detail.findViewById(R.id.webViewDescription)).getLastLoadData().data);
    }

    @Test
    public void aSearchBeforeTheProductsArriveIsIgnored() {
        mainOfMarie();
        // With the server stopped, the product request never answers. A search on no data leaves
        // the list without an adapter rather than failing.
        server.stop(); // the products never arrive
        ProductsExcluActivity exclu = start(ProductsExcluActivity.class);
        exclu.findViewById(R.id.layoutSearch).performClick();
        search(exclu, "eau");
        assertNull(((ListView) exclu.findViewById(R.id.listViewProducts)).getAdapter());
    }

    /** The login an add asked for: Marie logs in, the login screen returns to the main one; the screens it opens. */
    private List<String> logInFromTheDialog() {
        // An add without an account shows LoginDialog instead of the list picker.
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);
        // Drains the queue, so only the screens the login reopens remain.
        while (nextStarted() != null) { }
        logIn(MARIE);
        // Delivers the login's return, marked from=login, to the kept main screen, which reopens
        // the screens the pending add came from.
        mainScreen.newIntent(new Intent(app, MainActivity.class).putExtra("from", "login"));
        List<String> opened = new ArrayList<>();
        // The queue yields the newest intent first, so each name is inserted at the front to give
        // opening order. last keeps the newest, which is the screen where the add was made.
        last = nextStarted(); // newest first
        for (Intent next = last; next != null; next = nextStarted()) {
            opened.add(0, next.getComponent().getClassName().replaceAll(".*\\.", ""));
        }
        assertNull(app.pendingParams);
        settle(); // the main screen's refresh of the account is over before the next guest's add
        return opened;
    }

    @Test
    public void withoutAccountAnAddAsksToLogInAndTheLoginReturnsToItsScreen() {
        // Row 1 is catalogue 12.
        homeCatalogues(mainOfMarie()).performItemClick(null, 1, 1);
        Intent etract = nextStarted();
        // The account is dropped only after the main screen loaded, so the catalogue data is
        // present but the add sees a guest.
        app.account = null;
        ListView products = start(ProductsEtractsActivity.class, etract).findViewById(R.id.listViewProducts);
        waitUntil(() -> products.getAdapter() != null);
        tapAdd(products, 0);
        assertEquals(List.of("ProductsEtractsActivity"), logInFromTheDialog());
        assertEquals("12", ((ExtraMap) last.getSerializableExtra("catalogue")).getString("id"));

        ExtraMap juice = (ExtraMap) products.getAdapter().getItem(0);
        app.account = null;
        // Built from the e-tract's intent, so the catalogue extra is kept. After login, both the
        // list and the detail screen are reopened.
        start(ProductDetailsEtractActivity.class, new Intent(etract).setClass(app, ProductDetailsEtractActivity.class)
                .putExtra("product", juice)).findViewById(R.id.layoutAdd).performClick();
        assertEquals(List.of("ProductsEtractsActivity", "ProductDetailsEtractActivity"), logInFromTheDialog());
        assertEquals(juice.getString("name"), ((ExtraMap) last.getSerializableExtra("product")).getString("name"));

        app.account = null;
        // Started without extras; the exclusives screen loads its products by itself.
        ListView exclusives = start(ProductsExcluActivity.class).findViewById(R.id.listViewProducts);
        waitUntil(() -> exclusives.getAdapter() != null);
        tapAdd(exclusives, 0);
        assertEquals(List.of("ProductsExcluActivity"), logInFromTheDialog());

        app.account = null;
        start(ProductDetailsActivity.class, new Intent(app, ProductDetailsActivity.class)
                .putExtra("product", (ExtraMap) exclusives.getAdapter().getItem(0))).findViewById(R.id.layoutAdd).performClick();
        assertEquals(List.of("ProductsExcluActivity", "ProductDetailsActivity"), logInFromTheDialog());
        assertEquals("Huile d'olive vierge extra 1 L", ((ExtraMap) last.getSerializableExtra("product")).getString("name"));
    }

    /** The main screen as the start opens it for a magasinsu:// link's host, once its delayed pages are due. */
    private MainActivity schemeOpens(String host) {
        // Drains earlier intents so nextScreen only sees what this link opens.
        while (nextStarted() != null) { }
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class).putExtra("schemeHost", host));
        // Runs the main looper's tasks due within 800 ms, because the pages a host opens are
        // posted with a delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        return main;
    }

    @Test
    public void eachSchemeOfTheMainScreenOpensItsPage() {
        mainOfMarie();
        assertTrue(schemeOpens("StoreLocator").getCurrentFragment() instanceof StoreTabFragment);
        assertTrue(schemeOpens("AccueilMaCarteU").getCurrentFragment() instanceof CardTabFragment);
        assertTrue(schemeOpens("MonAgenda").getCurrentFragment() instanceof AgendaTabFragment);
        assertTrue(schemeOpens("MesListes").getCurrentFragment() instanceof ListsTabFragment);
        schemeOpens("MesExclusPromos");
        assertEquals("ProductsExcluActivity", nextScreen());
        schemeOpens("CodePersonnelCarteU");
        assertEquals("EditCodePINActivity", nextScreen());
        // Registering a card: Marie has one, Paul gets the card form, a guest the welcome screen.
        assertTrue(schemeOpens("EnregistrerMaCarte").getCurrentFragment() instanceof CardTabFragment);
        assertNull(nextScreen());
        logIn(PAUL);
        schemeOpens("EnregistrerMaCarte");
        assertEquals("SignUpStep3CardActivity", nextScreen());
        // The card form is told it was opened from the main screen.
        assertEquals("main", last.getStringExtra("from"));
        app.account = null;
        schemeOpens("EnregistrerMaCarte");
        assertEquals("WelcomeActivity", nextScreen());
    }

    /** Runs the start on a link until the main screen it opens has its delayed pages due. */
    private MainActivity startOn(String link) {
        while (nextStarted() != null) { }
        // The link arrives as ACTION_VIEW data on the splash screen, which finishes once it has
        // handed over to the main screen.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        waitUntil(splash::isFinishing);
        MainActivity main = next(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        return main;
    }

    @Test
    public void thePromoAndFidelityLinksOpenTheirPagesFromTheStart() {
        mainOfMarie();
        // The promo host with id 12 loads the same URL as the home page's second catalogue row.
        WebView web = startOn("magasinsu://promo?id=12").findViewById(R.id.catalogWebView);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(PROMOS + "0101/special/provence/first/webview", shadowOf(web).getLastLoadedUrl());
        // The fidelite host starts ReleveAvantageActivity instead of showing a main-screen page.
        startOn("magasinsu://fidelite");
        assertEquals("ReleveAvantageActivity", nextScreen());
    }
}
