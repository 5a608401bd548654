/*
 * Exercises the store screens end to end under Robolectric. It drives real activities and
 * fragments through clicks, editor actions and activity results. It then checks both the views and
 * the app-wide state they leave in app (retail, location, account, catalogueTracts). Shared
 * helpers read a page's ListView as store names, tap a row by name, read a dialog's title and
 * message, and seed a last-known GPS fix. Most steps are followed by settle or waitUntil because
 * the screens fill their lists and state later; asserting before that would see empty adapters.
 * The tests rely on fixed store ids and names, such as 102 for Magasin de la Presqu'île and 105
 * for Magasin d'Aix.
 */
package fr.tallano.systemeu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import d3.Retail;
import fr.magasinsu.app.R;
import fr.tallano.systemeu.activity.ChooseFavStoreActivity;
import fr.tallano.systemeu.activity.MagasinsParticipantsActivity;
import fr.tallano.systemeu.activity.MainActivity;
import fr.tallano.systemeu.activity.PickRetailActivity;
import fr.tallano.systemeu.activity.RetailDetailsActivity;
import fr.tallano.systemeu.activity.RetailDetailsServicesActivity;
import fragment.InfoFragment;
import fragment.LocationFragment;
import fragment.StoreTabFragment;
import fragment.StoresListFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The store jobs: store tab and locator, store pickers, store details, participating stores. */
public class StoresTest extends AppTestBase {

    /** The device's last known position. */
    private void placeDevice(double lat, double lon) {
        // Permission, enabled provider and last-known fix are all set on the shadows so that a
        // screen asking the GPS provider for its last known location gets this position. For
        // example, 43.30, 5.37 in the locator step lists Magasin du Vieux-Port before Magasin
        // d'Aix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location position = new Location(LocationManager.GPS_PROVIDER);
        position.setLatitude(lat);
        position.setLongitude(lon);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, position);
    }

    private static String text(View root, int id) {
        // The found view is cast to TextView, so an id that is missing or not a text view ends the
        // test with an exception rather than a failed assertion.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Waits for the page's store rows and returns their names. */
    private List<String> stores(View page) {
        ListView list = page.findViewById(R.id.pageList);
        // Waits for an adapter with at least one row, so this helper can't check an empty list;
        // storeListInputChecks reads the adapter directly for that case.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each adapter item is a CharSequence array whose first element is the store name; the
            // other elements are ignored.
            names.add(((CharSequence[]) list.getAdapter().getItem(i))[0].toString());
        }
        return names;
    }

    private void tapStore(View page, String name) {
        ListView list = page.findViewById(R.id.pageList);
        // The row is found through stores, which also waits for the list to load; the row position
        // is passed as both position and item id.
        int row = stores(page).indexOf(name);
        list.performItemClick(null, row, row);
    }

    @Test
    public void storeTabSearchAndLocatorPickSaveTheFavouriteAndShowTheStore() {
        logIn(MARIE);
        // The user is logged in and at store 101 before the screen starts, so the store tab opens
        // on Magasin du Vieux-Port as asserted below.
        atStore(101);
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.LinearLayoutMyPosition).performClick();
        settle();
        View page = main.getCurrentFragment().getCurrentPage().getView();
        assertEquals("Magasin du Vieux-Port", text(page, R.id.retailName));

        // change store: search by text
        page.findViewById(R.id.btnChangeRetail).performClick();
        settle();
        // The change button replaces the tab's page with a StoresListFragment; the cast fails if
        // some other page is shown.
        StoresListFragment list = (StoresListFragment) main.getCurrentFragment().getCurrentPage();
        EditText search = list.getView().findViewById(R.id.editStores);
        search.setText("lyon");
        // The query is sent on the IME search action, not on typing; lyon yields the single store
        // 102.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(Arrays.asList("Magasin de la Presqu'île"), stores(list.getView()));
        tapStore(list.getView(), "Magasin de la Presqu'île");
        settle();
        // Tapping a result makes store 102 current and then loads its tracts in the background,
        // hence the wait for ids [11]. The header and the store page must both show the new name
        // afterwards.
        assertEquals(102, app.retail.getId());
        waitUntil(() -> app.catalogueTracts.getIds().equals(Arrays.asList(11)));
        assertEquals("Magasin de la Presqu'île", text(main.getWindow().getDecorView(), R.id.textViewRetailNameHeader));
        page = main.getCurrentFragment().getCurrentPage().getView();
        assertEquals("Magasin de la Presqu'île", text(page, R.id.retailName));

        // the locator: stores near the device
        placeDevice(43.30, 5.37);
        main.findViewById(R.id.RelativeLayoutBtnLocation).performClick();
        settle();
        LocationFragment locator = (LocationFragment) main.getCurrentFragment().getCurrentPage();
        assertEquals(Arrays.asList("Magasin du Vieux-Port", "Magasin d'Aix"), stores(locator.getView()));
        tapStore(locator.getView(), "Magasin d'Aix");
        settle();
        // In the locator a tap opens the store's InfoFragment rather than choosing it. Only
        // btnChooseRetail there makes store 105 current and records the device position in
        // app.location.
        InfoFragment info = (InfoFragment) main.getCurrentFragment().getCurrentPage();
        info.getView().findViewById(R.id.btnChooseRetail).performClick();
        settle();
        assertEquals(105, app.retail.getId());
        assertEquals(43.30, app.location.getLatitude(), 1e-9);
        // Store 105 brings tracts 11 and 12 instead of 11 alone.
        waitUntil(() -> app.catalogueTracts.getIds().equals(Arrays.asList(11, 12)));
        // Reloading from storage and logging in again show that the choice was kept both locally
        // and on the account.
        app.loadRetail();
        assertEquals(105, app.retail.getId());
        logIn(MARIE);
        assertEquals(105, app.account.getRetailId());
    }

    private Intent guest() {
        // Starts MainActivity with the guest flag set, which the guest paths below depend on.
        return new Intent(app, MainActivity.class).putExtra("guest", true);
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Title and message are joined with a bar, so a dialog with no title gives a string
        // starting with |, as in the closed-store checks.
        return text(dialog.getWindow().getDecorView(), R.id.dialogTitle) + "|" + text(dialog.getWindow().getDecorView(), R.id.dialogMessage);
    }

    @Test
    public void aGuestWithoutStorePicksOneAndAClosedStoreSendsHimToTheStoreList() {
        MainActivity main = start(MainActivity.class, guest());
        // With no stored store, the guest main screen starts PickRetailActivity for a result. The
        // test starts that intent itself, and the picker greets with TextWelcome and
        // PopupTextSelectRetail.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(PickRetailActivity.class.getName(), pick.getComponent().getClassName());
        start(PickRetailActivity.class, pick);
        assertEquals(app.getString(R.string.TextWelcome) + "|" + app.getString(R.string.PopupTextSelectRetail), dialogText());

        // the stored store 104 is closed: the check clears it and opens the store list
        app.retail = new Retail(Collections.singletonMap("id", 104));
        app.saveRetail();
        main = start(MainActivity.class, guest());
        waitUntil(() -> app.retail == null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("|" + app.getString(R.string.TextRetailClose), dialogText());
        // Confirming the dialog switches to the store tab with its store list page. loadRetail
        // then returning null shows the closed store was also removed from storage.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogPositive).performClick();
        settle();
        assertTrue(main.getCurrentFragment() instanceof StoreTabFragment);
        assertTrue(main.getCurrentFragment().getCurrentPage() instanceof StoresListFragment);
        app.loadRetail();
        assertNull(app.retail);
    }

    /** The store list a screen shows in its RelativeLayoutFragment. */
    private static View storeList(FragmentActivity screen) {
        // Fetches the fragment in the RelativeLayoutFragment container; this throws while the
        // container is still empty, which is why the details test waits for the fragment first.
        return screen.getSupportFragmentManager().findFragmentById(R.id.RelativeLayoutFragment).getView();
    }

    @Test
    public void pickersReturnTheChosenStore() {
        // With this position set, PickRetailActivity lists store 102 as soon as it opens, without
        // any typed search.
        placeDevice(45.76, 4.84);
        PickRetailActivity pick = start(PickRetailActivity.class, new Intent().putExtra("title", "").putExtra("msg", ""));
        assertEquals(Arrays.asList("Magasin de la Presqu'île"), stores(storeList(pick)));
        tapStore(storeList(pick), "Magasin de la Presqu'île");
        // Tapping returns RESULT_OK with the store's map under the retail extra, and the picker
        // finishes.
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        Intent result = shadowOf(pick).getResultIntent();
        assertEquals(102, new Retail((Map) result.getSerializableExtra("retail")).getId());
        assertTrue(pick.isFinishing());

        // the main screen keeps the picked store
        MainActivity main = start(MainActivity.class, guest());
        // Feeds the picker's result back to the main screen's pending request, so the main screen
        // keeps the chosen store and loads its tracts (ids [11]).
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
        assertEquals("Magasin de la Presqu'île", app.retail.getName());
        waitUntil(() -> app.catalogueTracts != null && app.catalogueTracts.getIds().equals(Arrays.asList(11)));

        ChooseFavStoreActivity choose = start(ChooseFavStoreActivity.class);
        EditText search = storeList(choose).findViewById(R.id.editStores);
        // ChooseFavStoreActivity searched with 13 lists stores 101 and 105. It returns the tapped
        // one in the same retail extra as the picker.
        search.setText("13");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(Arrays.asList("Magasin du Vieux-Port", "Magasin d'Aix"), stores(storeList(choose)));
        tapStore(storeList(choose), "Magasin d'Aix");
        assertEquals(Activity.RESULT_OK, shadowOf(choose).getResultCode());
        assertEquals(105, new Retail((Map) shadowOf(choose).getResultIntent().getSerializableExtra("retail")).getId());
    }

    private RetailDetailsActivity details(int id, String name) {
        // The id is boxed to Integer so putExtra stores an int extra under retailId.
        return start(RetailDetailsActivity.class, new Intent().putExtra("retailId", (Integer) id).putExtra("retailName", name));
    }

    @Test
    public void storeDetailsShowTheStoreAndItsServices() {
        RetailDetailsActivity details = details(102, "Presqu'île");
        // The passed name shows in the header at once, before the full store loads into the
        // fragment below it.
        assertEquals("Presqu'île", text(details.getWindow().getDecorView(), R.id.textViewRetailName));
        waitUntil(() -> details.getSupportFragmentManager().findFragmentById(R.id.RelativeLayoutFragment) != null);
        settle();
        View page = storeList(details);
        assertEquals("Magasin de la Presqu'île", text(page, R.id.retailName));
        assertEquals("5 rue de la République\n69002 Lyon", text(page, R.id.retailAddress));
        // The services button starts RetailDetailsServicesActivity; its intent is replayed to
        // check the list shows 2 services, Drive then Boulangerie.
        page.findViewById(R.id.btnServices).performClick();
        Intent next = shadowOf(details).getNextStartedActivity();
        RetailDetailsServicesActivity services = start(RetailDetailsServicesActivity.class, next);
        ListView list = services.findViewById(R.id.listViewServices);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Drive", list.getAdapter().getItem(0));
        assertEquals("Boulangerie", list.getAdapter().getItem(1));

        // the store arrives while the screen is stopped: it shows when the screen comes back
        ActivityController<RetailDetailsActivity> stopped = Robolectric.buildActivity(RetailDetailsActivity.class,
                new Intent().putExtra("retailId", (Integer) 105)).setup().pause().stop();
        stopped.get().onRequestResponse(305, reply(l -> app.fetchRetail("105", l)), 0);
        stopped.restart().resume();
        assertEquals("Magasin d'Aix", text(storeList(stopped.get()), R.id.retailName));
    }

    /** The rows the participating stores screen shows. */
    private static List<String> rows(MagasinsParticipantsActivity screen) {
        ListView list = screen.findViewById(R.id.listViewRetails);
        List<String> rows = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Each row view is built through the adapter because department headers are plain
            // TextViews while store rows keep the name in rowTitle. The loop ends at once when no
            // adapter is set, giving an empty list.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(row instanceof TextView ? ((TextView) row).getText().toString() : text(row, R.id.rowTitle));
        }
        return rows;
    }

    @Test
    public void participatingStoresByDepartmentWithTheirSearch() {
        // For agenda item 52, stores come grouped under department headers ordered by number, each
        // header followed by its stores.
        MagasinsParticipantsActivity screen = start(MagasinsParticipantsActivity.class,
                new Intent().putExtra("newsId", (Integer) 52).putExtra("agendalabel", "Collecte solidaire"));
        waitUntil(() -> !rows(screen).isEmpty());
        List<String> all = Arrays.asList("13 - Bouches-du-Rhône", "Magasin du Vieux-Port", "Magasin d'Aix",
                "35 - Ille-et-Vilaine", "Magasin de la Vilaine", "44 - Loire-Atlantique", "Magasin de l'Erdre",
                "69 - Rhône", "Magasin de la Presqu'île");
        assertEquals(all, rows(screen));
        EditText search = screen.findViewById(R.id.editTextSearch);
        // The query 4 leaves the full list, while 44 narrows it to that department and its one
        // store.
        search.setText("4");
        assertEquals(all, rows(screen));
        search.setText("44");
        assertEquals(Arrays.asList("44 - Loire-Atlantique", "Magasin de l'Erdre"), rows(screen));
        // Text matching ignores case: AIX finds Magasin d'Aix, and its department header is kept
        // above it.
        search.setText("AIX");
        assertEquals(Arrays.asList("13 - Bouches-du-Rhône", "Magasin d'Aix"), rows(screen));
        View noResult = screen.findViewById(R.id.noRetailTxt);
        assertEquals(View.GONE, noResult.getVisibility());
        // A query with no match shows noRetailTxt, which stays GONE while something matches.
        search.setText("Paris");
        assertEquals(View.VISIBLE, noResult.getVisibility());
        search.setText("");
        assertEquals(all, rows(screen));
        ListView list = screen.findViewById(R.id.listViewRetails);
        // Row 0 is a header and starts nothing; row 2 is Magasin d'Aix and opens
        // RetailDetailsActivity with its id 105 and its name.
        list.performItemClick(null, 0, 0);
        assertNull(shadowOf(screen).getNextStartedActivity());
        list.performItemClick(null, 2, 2);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(RetailDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(105, next.getIntExtra("retailId", -1));
        assertEquals("Magasin d'Aix", next.getStringExtra("retailName"));
    }

    @Test
    public void storeListInputChecks() {
        // no known position: the nearby search on opening says so
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start(PickRetailActivity.class, new Intent().putExtra("title", "").putExtra("msg", ""));
        assertEquals("|" + app.getString(R.string.pagesNoPosition), dialogText());

        // an empty search is not sent; one without match counts no store
        View page = storeList(start(ChooseFavStoreActivity.class));
        EditText search = page.findViewById(R.id.editStores);
        TextView count = page.findViewById(R.id.storesCount);
        // A blank query isn't sent, so the count stays hidden. Paris matches nothing, which shows
        // a count of 0 and leaves the adapter empty.
        search.setText("  ");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        assertEquals(View.GONE, count.getVisibility());
        search.setText("Paris");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil(() -> count.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.pagesStoreCount, 0), count.getText().toString());
        assertEquals(0, ((ListView) page.findViewById(R.id.pageList)).getAdapter().getCount());
    }

    @Test
    public void theServersRefusalsReachTheStoreScreens() {
        // Details for the closed store 104 show the server's refusal as the dialog message with an
        // empty title.
        details(104, "Vilaine");
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("|Ce magasin est fermé.", dialogText());

        // typing before the stores arrive, then an unknown agenda item
        ActivityController<MagasinsParticipantsActivity> opening = Robolectric.buildActivity(
                MagasinsParticipantsActivity.class, new Intent().putExtra("newsId", (Integer) 51)).create();
        MagasinsParticipantsActivity screen = opening.get();
        ((EditText) screen.findViewById(R.id.editTextSearch)).setText("13");
        opening.start().resume().visible();
        waitUntil(() -> rows(screen).size() == 5);
        // The unknown agenda item 99 ends in a dialog whose message ends with the server's
        // Actualité inconnue.
        start(MagasinsParticipantsActivity.class, new Intent().putExtra("newsId", (Integer) 99));
        waitUntil(() -> dialogText().endsWith("Actualité inconnue."));
    }

    @Test
    public void aClosedStoreIsKeptForAnAccountAndAPickOfflineEmptiesTheTracts() {
        // Unlike the guest case, a logged-in user's closed store 104 stays current after start.
        logIn(MARIE);
        app.retail = new Retail(Collections.singletonMap("id", 104));
        app.saveRetail();
        MainActivity main = start(MainActivity.class);
        settle();
        assertEquals(104, app.retail.getId());

        // With the server stopped, selecting store 103 still updates the account. catalogueTracts
        // is nulled first so the wait can see it set again, and it ends up empty.
        server.stop();
        settle();
        app.catalogueTracts = null;
        main.onRetailSelected(new Retail(Collections.singletonMap("id", 103)));
        waitUntil(() -> app.catalogueTracts != null);
        assertTrue(app.catalogueTracts.isEmpty());
        assertEquals(103, app.account.getRetailId());
    }
}
