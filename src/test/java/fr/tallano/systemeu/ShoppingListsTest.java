/*
 * Robolectric tests of shopping lists across the product, list, lists-tab and main screens, run
 * against the test server. Helpers load the account's lists into app.shoppingList and start a list
 * page or a product page for a code the server resolves. Scanned codes reach the app in two ways:
 * through a real ScanPortraitActivity whose camera is told what to see, or straight through
 * receiveResult with a given SCAN_RESULT. Assertions read the app's lists through productsOf, the
 * latest dialog through shown and the next started Intent. The camera picture property is cleared
 * after every test.
 */
package fr.tallano.systemeu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import base.BaseActivity;
import camera.CameraSource;
import d3.Retail;
import d3.ShoppingList;
import d3.ShoppingLists;
import fr.magasinsu.app.R;
import fr.tallano.systemeu.activity.LoginActivity;
import fr.tallano.systemeu.activity.MainActivity;
import fr.tallano.systemeu.activity.ProductDetailsActivity;
import fr.tallano.systemeu.activity.ProductsExcluActivity;
import fr.tallano.systemeu.activity.ShoppingListDetailsActivity;
import fr.tallano.systemeu.scan.ScanPortraitActivity;
import fragment.Page;
import fragment.ProductDetailFragment;
import model.Product;
import model.ShoppingListItems;
import o4.ExtraMap;
import r2.AddedToListDialog;
import r2.CreateShoppingListDialog;
import r2.LoginDialog;
import z2.StorageUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Shopping lists: the list button, creating a list, adding a product, a list's page and scanning
 * in it (the scanner's code, 2002, looked up with 308), the lists kept offline.
 */
@SuppressWarnings("unchecked")
public class ShoppingListsTest extends AppTestBase {

    /** The list page the scan tests open. */
    private ShoppingListDetailsActivity details;

    @After
    public void forgetPicture() {
        // System properties live longer than a single test, so the camera property is removed
        // after each one.
        System.clearProperty(CameraSource.PICTURE_PROPERTY);
    }

    /** Logs in and loads the account's lists (603), as the app does at start. */
    private void logInWithLists(String email) {
        logIn(email);
        reloadLists();
    }

    private void reloadLists() {
        // Setting the lists to null first makes the wait end only when the refresh stores a new
        // object, not on the stale lists.
        app.shoppingList = null;
        app.refreshAccount();
        waitUntil(() -> app.shoppingList != null);
    }

    private Dialog shown() {
        // Robolectric still returns a dialog after it is dismissed, so callers check isShowing
        // when that matters.
        return ShadowDialog.getLatestDialog();
    }

    /** Names of the products in the app's list of that label (null without such a list). */
    private List<String> productsOf(String label) {
        for (ShoppingList list : app.shoppingList) {
            // A list with that label but no list_products is skipped, so it gives null just like
            // an unknown label.
            if (label.equals(list.getLabel()) && list.get("list_products") != null) {
                List<String> names = new ArrayList<>();
                for (Object item : (List<?>) list.get("list_products")) {
                    // Each product entry is read as a Map, and a missing name becomes the text
                    // "null".
                    names.add(String.valueOf(((Map<?, ?>) item).get("name")));
                }
                return names;
            }
        }
        return null;
    }

    private void createList(String name) {
        // The create dialog must already be the latest dialog, or the assertion fails.
        Dialog create = shown();
        assertTrue(create instanceof CreateShoppingListDialog);
        ((EditText) create.findViewById(R.id.dialogInput)).setText(name);
        create.findViewById(R.id.btnDialogPositive).performClick();
    }

    private ProductsExcluActivity exclusiveProducts() {
        app.requestAccountCardInfo(app);
        // The retail comes from the server's reply for code "101", and the screen starts only
        // after catalogueBonus has been filled.
        app.retail = new Retail((Map<String, ?>) reply(l -> app.fetchRetail("101", l)));
        waitUntil(() -> app.catalogueBonus != null);
        return start(ProductsExcluActivity.class);
    }

    /** The product page of the product the server finds under that code (308). */
    private ProductDetailsActivity productPage(String ean) {
        // The product is built from the server's reply to handleCode and handed to the page as the
        // "product" extra.
        Product product = new Product((Map<String, ?>) reply(l -> app.handleCode(ean, l)));
        return start(ProductDetailsActivity.class, new Intent(app, ProductDetailsActivity.class).putExtra("product", product));
    }

    private void openList(int index) {
        logInWithLists(MARIE);
        // index picks a list in the order the server returned them.
        details = start(ShoppingListDetailsActivity.class,
                new Intent(app, ShoppingListDetailsActivity.class).putExtra("shoppingList", app.shoppingList.get(index)));
    }

    /** Taps the page's scan button and points the camera at the EAN-13 bar code of ean. */
    private void scan(BaseActivity host, Page page, String ean) throws Exception {
        // The camera is told what to see before the tap starts the scanner.
        cameraSees(ean, BarcodeFormat.EAN_13);
        page.getView().findViewById(R.id.pageAction1).performClick();
        // The request recorded by the scan tap builds a real ScanPortraitActivity, and its result
        // code and Intent go back to the host as if it had returned.
        IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        ScanPortraitActivity scanner = Robolectric.buildActivity(ScanPortraitActivity.class, request.intent).setup().get();
        // settle lets the scanner handle the picture before its result is read.
        settle();
        shadowOf(host).receiveResult(request.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    /** A code as the scanner returns it (2002), for the lookup's other outcomes. */
    private void scanned(String code) {
        Intent request = new Intent(app, ScanPortraitActivity.class);
        // Recording the request first gives receiveResult a pending request to match, and the code
        // travels back under SCAN_RESULT.
        details.startActivityForResult(request, 2002);
        shadowOf(details).receiveResult(request, 2002, new Intent().putExtra("SCAN_RESULT", code));
    }

    private static boolean loading(View view) {
        // Any ProgressBar in the tree counts as loading, and the search goes depth-first through
        // ViewGroups only, so a tree without one gives false.
        if (view instanceof ProgressBar) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (loading(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void seeMyListOpensThePickedListOrAddsANewOne() {
        logInWithLists(MARIE);
        ProductsExcluActivity screen = start(ProductsExcluActivity.class);
        View listButton = screen.findViewById(R.id.btnVoirShoppingList);

        listButton.performClick();
        ListView lists = shown().findViewById(R.id.listViewShoppingList);
        // The picker shows both loaded lists, and row 1 is the second one.
        assertEquals(2, lists.getCount());
        assertEquals("Apéritif", ((TextView) lists.getAdapter().getView(1, null, lists)).getText().toString());
        // Picking row 1 starts the page of that list, passed as the "shoppingList" extra.
        lists.performItemClick(null, 1, 1);
        Intent next = nextStarted();
        assertEquals(ShoppingListDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Apéritif", new ShoppingList((Map<String, ?>) next.getSerializableExtra("shoppingList")).getLabel());

        listButton.performClick();
        // The picker's add button opens the create dialog that createList fills in.
        shown().findViewById(R.id.btnAddList).performClick();
        createList("Barbecue");
        // Once created, the lists are loaded again from the server (603).
        waitUntil(() -> app.shoppingList.size() == 3 && app.shoppingList.get(2).getUid() != null);
        assertEquals("Barbecue", app.shoppingList.get(2).getLabel());
        // No ProgressBar may remain anywhere on the screen once creation has finished.
        assertFalse(loading(screen.getWindow().getDecorView()));
    }

    @Test
    public void oneListOpensDirectlyNoneShowsNothingOfflineNoListIsCreated() {
        logInWithLists(MARIE);
        // With only one list left, the list button skips the picker and opens that list directly.
        app.shoppingList.remove(1);
        ProductsExcluActivity screen = start(ProductsExcluActivity.class);
        screen.findViewById(R.id.btnVoirShoppingList).performClick();
        assertNull(shown());
        assertEquals("Courses de la semaine", new ShoppingList((Map<String, ?>) nextStarted().getSerializableExtra("shoppingList")).getLabel());

        // An empty set of lists shows no picker and starts no screen.
        app.shoppingList = new ShoppingLists();
        app.showShoppingListPicker(screen);
        assertNull(shown());
        assertNull(nextStarted());

        // The lists are loaded again before going offline, so the picker appears and only creating
        // a list is refused.
        logInWithLists(MARIE);
        offline();
        app.showShoppingListPicker(screen);
        shown().findViewById(R.id.btnAddList).performClick();
        assertEquals(app.getString(R.string.TextNoConnexionShoopingList), Forms.message(shown()));
    }

    @Test
    public void createAListFromTheListsTabRefusesAnEmptyName() {
        logInWithLists(PAUL);
        MainActivity main = start(MainActivity.class);
        // This switches to the lists tab, where pageAction2 opens the create dialog.
        main.findViewById(R.id.LinearLayoutMyList).performClick();
        settle();
        View page = main.getCurrentFragment().getCurrentPage().getView();
        page.findViewById(R.id.pageAction2).performClick();

        // A name made only of spaces is refused: the dialog stays open and no list is added.
        createList("   ");
        settle();
        assertTrue(shown().isShowing());
        assertTrue(app.shoppingList.isEmpty());

        createList("Pique-nique");
        waitUntil(() -> !shown().isShowing());
        ListView rows = page.findViewById(R.id.pageList);
        assertEquals(1, rows.getCount());
        assertFalse(loading(main.getWindow().getDecorView()));
        // The local id must survive the server refresh, and the wait on uid makes sure the refresh
        // has arrived.
        String id = app.shoppingList.get(0).getId();
        app.refreshAccount();
        waitUntil(() -> app.shoppingList.get(0).getUid() != null);
        assertEquals(id, app.shoppingList.get(0).getId());
        assertEquals("Pique-nique", app.shoppingList.get(0).getLabel());

        // Tapping the new row opens its list page.
        rows.performItemClick(null, 0, 0);
        assertEquals(ShoppingListDetailsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void addAProductFliesToTheListButtonThenAddsItToThePickedList() {
        logInWithLists(MARIE);
        ProductsExcluActivity screen = exclusiveProducts();
        ListView products = screen.findViewById(R.id.listViewProducts);
        waitUntil(() -> products.getChildCount() > 0);
        View row = products.getChildAt(0);
        String name = ((TextView) row.findViewById(R.id.rowTitle)).getText().toString();
        ViewGroup window = (ViewGroup) screen.getWindow().getDecorView();
        // The child count is recorded so the flying view can be found as the first child added
        // after it.
        int views = window.getChildCount();

        row.findViewById(R.id.rowAction).performClick();
        // The add tap puts an animated view straight on the decor view, above the screen.
        View flying = window.getChildAt(views);
        assertTrue(flying.getAnimation() instanceof AnimationSet);
        ((ListView) shown().findViewById(R.id.listViewShoppingList)).performItemClick(null, 1, 1);
        waitUntil(() -> shown() instanceof AddedToListDialog);
        // The product named in the row must reach the second list, "Apéritif".
        waitUntil(() -> productsOf("Apéritif").contains(name));

        // Driving the animation from time 0 to 1000 ms lets it finish, and the test then waits for
        // the decor view to get back its original child count.
        flying.getAnimation().getTransformation(0, new Transformation());
        flying.getAnimation().getTransformation(1000, new Transformation());
        waitUntil(() -> window.getChildCount() == views);
    }

    @Test
    public void addingAsksToLogInWithoutAccountAndShowsAMessageOffline() {
        // With no account logged in, adding asks for a login, and accepting that opens
        // LoginActivity.
        ProductDetailsActivity screen = productPage("3560070000043");
        screen.findViewById(R.id.layoutAdd).performClick();
        assertTrue(shown() instanceof LoginDialog);
        shown().findViewById(R.id.btnDialogPositive).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        logInWithLists(MARIE);
        // Now logged in but offline, adding shows the no-connection message.
        offline();
        screen.findViewById(R.id.layoutAdd).performClick();
        assertEquals(app.getString(R.string.TextNoConnexionShoopingList), Forms.message(shown()));
    }

    @Test
    public void withoutAListAddingCreatesOneThenAddsAndThePickerCanCreateAnother() {
        logIn(PAUL); // his lists not loaded yet: the created list starts them
        assertNull(app.shoppingList);
        // With no lists loaded, the picker's add button creates the first list, and the product is
        // added to it.
        productPage("3560070000050").findViewById(R.id.layoutAdd).performClick();
        shown().findViewById(R.id.btnAddList).performClick();
        createList("Pique-nique");
        waitUntil(() -> app.shoppingList != null && productsOf("Pique-nique") != null && productsOf("Pique-nique").size() == 1);

        productPage("3560070000043").findViewById(R.id.layoutAdd).performClick();
        // After the first creation the picker holds that single list.
        assertEquals(1, ((ListView) shown().findViewById(R.id.listViewShoppingList)).getCount());
        shown().findViewById(R.id.btnAddList).performClick();
        createList("Barbecue");
        waitUntil(() -> productsOf("Barbecue") != null && productsOf("Barbecue").size() == 1);
        // The new list holds only the second product, and the first list is left as it was.
        assertEquals(List.of("Eau minérale 6 x 1,5 L"), productsOf("Barbecue"));
        assertEquals(2, app.shoppingList.size());
        assertTrue(shown() instanceof AddedToListDialog);
    }

    @Test
    public void aListsPageShowsItsProductsAndBackWalksItsStack() {
        openList(0);
        assertEquals(app.getString(R.string.txtMaListe), ((TextView) details.findViewById(R.id.textViewTitleHeader)).getText().toString());
        // The list page's rows are the current fragment page's pageList.
        ListView rows = details.shoppingListFragment.getCurrentPage().getView().findViewById(R.id.pageList);
        assertEquals(2, rows.getCount());

        // Tapping a row pushes the product's page onto the fragment's page stack.
        rows.performItemClick(null, 1, 1);
        settle();
        View product = details.shoppingListFragment.getCurrentPage().getView();
        assertEquals("Jus d'orange 1 L", ((TextView) product.findViewById(R.id.productName)).getText().toString());
        details.onBackPressed();
        settle();
        // Index 0 of the page tags names the page in front, so one back press returns to the
        // product list.
        assertEquals("ProductListFragment", details.shoppingListFragment.getPageTags().get(0));
        assertFalse(details.isFinishing());
        details.onBackPressed();
        // A back press with only the list page left finishes the activity.
        assertTrue(details.isFinishing());
    }

    @Test
    public void aScannedProductOpensItsPageOrIsAddedToThisList() throws Exception {
        openList(1);
        Page list = details.shoppingListFragment.getCurrentPage();
        scan(details, list, "3560070000029");
        // The scan pushes ProductDetailFragment in front, as index 0 of the tags shows.
        waitUntil(() -> "ProductDetailFragment".equals(details.shoppingListFragment.getPageTags().get(0)));
        settle();
        TextView name = details.shoppingListFragment.getCurrentPage().getView().findViewById(R.id.productName);
        assertEquals("Huile d'olive vierge extra 1 L", name.getText().toString());
        details.onBackPressed();

        // Without pictures the product goes straight into the list shown.
        scan(details, list, "3560070000074");
        waitUntil(() -> shown() instanceof AddedToListDialog);
        waitUntil(() -> productsOf("Apéritif").contains("Éponges x 4"));
        // The scanned product is the list's only entry, both in the app's data and in the page's
        // rows.
        assertEquals(1, productsOf("Apéritif").size());
        assertEquals(1, ((ListView) list.getView().findViewById(R.id.pageList)).getCount());
    }

    @Test
    public void aScanInTheListsTabOpensTheProductThereOrOffersTheLists() throws Exception {
        logInWithLists(MARIE);
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.LinearLayoutMyList).performClick();
        settle();
        Page lists = main.getCurrentFragment().getCurrentPage();
        scan(main, lists, "3560070000036");
        // The scanned code is shown in a toast.
        assertEquals("3560070000036", ShadowToast.getTextOfLatestToast());
        // In the lists tab the product opens as the tab's current page.
        waitUntil(() -> main.getCurrentFragment().getCurrentPage() instanceof ProductDetailFragment);
        settle();
        TextView name = main.getCurrentFragment().getCurrentPage().getView().findViewById(R.id.productName);
        assertEquals("Jus d'orange 1 L", name.getText().toString());
        main.onBackPressed();

        scan(main, lists, "3560070000074");
        // Here a product without pictures brings up the list picker instead, showing both lists.
        waitUntil(() -> shown() != null && shown().findViewById(R.id.listViewShoppingList) != null);
        assertEquals(2, ((ListView) shown().findViewById(R.id.listViewShoppingList)).getCount());
    }

    @Test
    public void unknownOrOfflineLookupsShowTheirMessagesAndTextOpensAsALink() {
        openList(0);
        // A code the server does not know shows the not-found message.
        scanned("3560070000999");
        waitUntil(() -> shown() != null);
        assertEquals(app.getString(R.string.TextEanNotFound), Forms.message(shown()));

        // Scanned text that is a link opens in a viewer through ACTION_VIEW.
        scanned("https://www.retailer.example/promo");
        Intent link = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://www.retailer.example/promo", link.getDataString());

        offline();
        scanned("3560070000029");
        // An offline lookup shows the no-connection message, and the page stack keeps its single
        // page.
        waitUntil(() -> Forms.message(shown()).equals(app.getString(R.string.TextNoConnexionShoopingList)));
        assertEquals(1, details.shoppingListFragment.getPageTags().size());
    }

    @Test
    public void mainStartSendsTheListsKeptOfflineThenClearsThem() {
        logInWithLists(MARIE);
        ShoppingLists kept = new ShoppingLists();
        // Each row holds a list name followed by the EAN codes of its products.
        String[][] lists = {{"Pique-nique", "3560070000050", "3560070000043"}, {"Anniversaire", "3560070000036"}};
        for (String[] list : lists) {
            ExtraMap map = new ExtraMap();
            map.put("name", list[0]);
            ShoppingListItems items = new ShoppingListItems();
            for (int i = 1; i < list.length; i++) {
                ExtraMap item = new ExtraMap();
                item.put("ean", list[i]);
                items.add(item);
            }
            map.put("list_products", items);
            kept.add(new ShoppingList(map));
        }
        // The lists kept offline are saved under shopping_list.ini, where the main screen looks
        // for them.
        StorageUtils.save(app, kept, "shopping_list.ini");

        start(MainActivity.class);
        // Starting MainActivity sends the kept lists, and the wait ends when the stored file has
        // been emptied.
        waitUntil(() -> ((List<?>) StorageUtils.load(app, "shopping_list.ini")).isEmpty());
        settle();
        reloadLists();
        // The two loaded lists plus the two sent lists make four.
        assertEquals(4, app.shoppingList.size());
        List<String> picnic = productsOf("Pique-nique");
        // The names are sorted so the comparison does not depend on the order of the products.
        Collections.sort(picnic);
        assertEquals(List.of("Eau minérale 6 x 1,5 L", "Yaourts nature x 8"), picnic);
        assertEquals(List.of("Jus d'orange 1 L"), productsOf("Anniversaire"));
    }
}
