/*
 * Tests what SplashActivity decides at launch, and what the app does when it comes to the
 * foreground or gets the network back, against the test server and a FirebaseRemoteConfig set
 * through remote(...). The server's config answer drives the update prompts and the routing to
 * MainActivity, WelcomeActivity or MaintenanceActivity, which tests read back with leave(...) and
 * nextStarted(). network(...) switches connectivity through the shadow ConnectivityManager and
 * keeps the first real network info so it can be put back. Remote values and process lifecycle
 * observers outlive a test, so they are reset after each test or before use.
 */
package fr.tallano.systemeu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowDialog.getLatestDialog;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import d3.Account;
import d3.Retail;

import fr.magasinsu.app.R;
import fr.tallano.systemeu.activity.*;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import model.Catalogue;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import r2.MessageDialog;

import z2.StorageUtils;

/** Start-up jobs: launch, maintenance, routing, update prompt, timeout, network regained. */
public class StartUpTest extends AppTestBase {
    /**
     * The store page that every update prompt's positive button is expected to open.
     */
    private static final String STORE = "market://details?id=fr.magasinsu.app";
    /**
     * The active network info from before any test switched it off; null until network(...) first
     * runs.
     */
    private NetworkInfo online;

    @After
    public void resetRemoteConfig() {
        // The same config instance serves every test, so both keys that tests set are reset to
        // null and the config is activated again.
        remote("maintenance_mode", null);
        remote("splash_timeout_seconds", null);
        FirebaseRemoteConfig.getInstance().fetchAndActivate();
    }

    private static void remote(String key, Object value) {
        FirebaseRemoteConfig.getInstance().setRemoteValue(key, value);
    }

    private Intent leave(SplashActivity splash) {
        // Waits for the splash to finish, then returns the intent it started, so the routing is
        // read only after it has been decided.
        waitUntil(splash::isFinishing);
        return nextStarted();
    }

    private static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /** The splash, its version answer let in before the config request goes out. */
    private SplashActivity splashVersionFirst() throws InterruptedException {
        ActivityController<SplashActivity> splash = buildActivity(SplashActivity.class).create();
        // A wall-clock pause between create() and start(): work begun at create() gets 600 ms to
        // answer before the rest of the lifecycle runs.
        Thread.sleep(600);
        return splash.start().postCreate(null).resume().visible().get();
    }

    private void network(boolean up) {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        // Keeps the first active network info seen, so switching back on restores it rather than
        // the null that an earlier switch-off set.
        online = online == null ? manager.getActiveNetworkInfo() : online;
        shadowOf(manager).setActiveNetworkInfo(up ? online : null);
    }

    @Test
    public void launchAnimatesShowsTheVersionClearsTheCartAndCancelsItsNotification() {
        // A saved shopping list and a posted notification with id 52 are the state the launch must
        // clear.
        StorageUtils.save(app, "liste locale", "shopping_list.ini");
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        notifications.notify(52, new Notification.Builder(app, "agenda").setSmallIcon(R.drawable.logo).build());

        SplashActivity splash = start(SplashActivity.class, new Intent(app, SplashActivity.class).putExtra("notification_id", 52));

        assertEquals("1.0.0", ((TextView) splash.findViewById(R.id.text_version)).getText().toString());
        assertNull(StorageUtils.load(app, "shopping_list.ini"));
        assertEquals(0, shadowOf(notifications).size());
        // 3600 ms of looper time lets the launch animation run to its end, after which every flare
        // and the logo are visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3600));
        for (int id : new int[] {R.id.imageViewFlarre01, R.id.imageViewFlarre02, R.id.imageViewFlarre12,
                R.id.imageViewFlarre03, R.id.imageViewFlarre04, R.id.imageViewFlarre05, R.id.lauyotLogo}) {
            assertEquals(View.VISIBLE, splash.findViewById(id).getVisibility());
        }
        // A second splash that is not the task root finishes during create().
        ActivityController<SplashActivity> again = buildActivity(SplashActivity.class);
        shadowOf(again.get()).setIsTaskRoot(false);
        assertTrue(again.create().get().isFinishing());
    }

    /** The process lifecycle outlives a test: the listeners of earlier tests' apps are dropped. */
    private void onlyThisAppListensToTheProcess() throws Exception {
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        // Reads the registry's private observer map by reflection. "this$0" is the field holding
        // the enclosing application of the inner AppLifecycleListener.
        Field observers = LifecycleRegistry.class.getDeclaredField("mObserverMap");
        Field owner = SystemeUApplication.AppLifecycleListener.class.getDeclaredField("this$0");
        observers.setAccessible(true);
        owner.setAccessible(true);
        for (Map.Entry<LifecycleObserver, ?> observer : (Iterable<Map.Entry<LifecycleObserver, ?>>) observers.get(process)) {
            // Observers whose enclosing app is not this test's app are removed, so only this app
            // reacts when the process comes to the foreground.
            if (owner.get(observer.getKey()) != app) {
                process.removeObserver(observer.getKey());
            }
        }
    }

    @Test
    public void maintenanceGatesTheSplashAndTheForegroundUntilLifted() throws Exception {
        remote("maintenance_mode", true);
        start(SplashActivity.class);
        settle();
        Intent maintenance = nextStarted();
        assertEquals(MaintenanceActivity.class.getName(), screen(maintenance));

        onlyThisAppListensToTheProcess();
        // Installs ProcessLifecycleOwner under the app's authority, so the process lifecycle
        // follows the activities built below.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "fr.magasinsu.app.lifecycle-process");
        ActivityController<MainActivity> main = buildActivity(MainActivity.class).setup(); // to the foreground
        settle();
        // Coming to the foreground while maintenance is on opens the maintenance screen too.
        assertEquals(MaintenanceActivity.class.getName(), screen(nextStarted()));

        // Main pauses before the maintenance screen resumes, then both stop, which sends the
        // process to the background. The one-second idle lets ProcessLifecycleOwner report the
        // stop, which it posts after a delay.
        main.pause();
        ActivityController<MaintenanceActivity> screen = buildActivity(MaintenanceActivity.class, maintenance).setup();
        main.stop();
        screen.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Once maintenance is lifted, bringing the maintenance screen back restarts from the
        // splash and closes the maintenance screen.
        remote("maintenance_mode", false);
        screen.restart().resume();
        settle();
        assertEquals(SplashActivity.class.getName(), screen(nextStarted()));
        assertTrue(screen.get().isFinishing());
        screen.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Leaves no current activity for the next test.
        app.currentActivity = null;
    }

    @Test
    public void withoutAccountALinkOpensMainAsGuestOnceConfigAndTractsAreIn() {
        // The link's host, "MonAgenda", is passed on to Main as "schemeHost".
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("magasinsu://MonAgenda"));

        Intent next = leave(start(SplashActivity.class, link));

        assertEquals(MainActivity.class.getName(), screen(next));
        assertTrue(next.getBooleanExtra("guest", false));
        assertEquals("MonAgenda", next.getStringExtra("schemeHost"));
        // Without an account the splash still loads the server's config, here min_version "0.9.0".
        // The tracts arrive later, hence the wait.
        assertEquals("0.9.0", app.config.getString("min_version"));
        waitUntil(() -> app.catalogueTracts != null);
        assertEquals("Les prix de la rentrée", app.catalogueTracts.get(0).getTitle());
        assertEquals(1, app.catalogueTracts.size());
    }

    @Test
    public void aStoredAccountIsRefreshedAndOpensMainWithItsStore() {
        // Only the identifier and the active flag are stored. The refresh fills in the rest from
        // the server, such as the last name "Durand", and the store follows the account's retail
        // id.
        Account stored = new Account();
        stored.put("identifier", MARIE);
        stored.put("active", true);
        app.setAccount(stored);

        Intent next = leave(start(SplashActivity.class));

        assertEquals(MainActivity.class.getName(), screen(next));
        assertEquals("Durand", app.account.getLastName());
        assertEquals(app.account.getRetailId(), app.retail.getId());
        assertNotNull(start(MainActivity.class, next).getCurrentFragment());
    }

    @Test
    public void aNotificationGoesToMainThroughWelcomeAndARefusedAccountIsDropped() {
        // With no account, a notification launch opens only WelcomeActivity, which in turn opens
        // Main as guest.
        Intent next = leave(start(SplashActivity.class, new Intent(app, SplashActivity.class).putExtra("notification_id", 52)));
        assertEquals(WelcomeActivity.class.getName(), screen(next));
        assertNull(nextStarted());
        start(WelcomeActivity.class);
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), screen(main));
        assertTrue(main.getBooleanExtra("guest", false));

        // Clears the pending notification from the first launch, so the next launch is a plain
        // one.
        app.pendingNotificationId = -1;
        // The server does not know this account, so the launch goes to Welcome and the stored
        // account is removed: loading it back gives null.
        Account gone = new Account();
        gone.put("identifier", "ancien.client@example.com");
        gone.put("active", true);
        app.setAccount(gone);
        assertEquals(WelcomeActivity.class.getName(), screen(leave(start(SplashActivity.class))));
        app.loadAccount();
        assertNull(app.account);
    }

    @Test
    public void anOptionalUpdateOpensTheStoreOrLetsTheStartGoOn() throws Exception {
        // latest_version 1.1.0 is above the app's 1.0.0 while min_version stays below it, so the
        // prompt is optional.
        server.setConfig("latest_version", "1.1.0");
        SplashActivity later = splashVersionFirst();
        waitUntil(() -> later.updateRequired);
        Dialog prompt = getLatestDialog();
        assertEquals("Nouvelle version : listes de courses plus rapides.", Forms.message(prompt));
        // The negative button lets the start go on to Welcome, as it does with no account.
        prompt.findViewById(R.id.btnDialogNegative).performClick();
        assertEquals(WelcomeActivity.class.getName(), screen(leave(later)));

        SplashActivity update = splashVersionFirst();
        waitUntil(() -> update.updateRequired);
        getLatestDialog().findViewById(R.id.btnDialogPositive).performClick();
        assertTrue(update.isFinishing());
        assertEquals(STORE, nextStarted().getDataString());
    }

    @Test
    public void aMandatoryUpdateOrAFailedHandshakeOnlyOffersTheStore() throws Exception {
        // min_version 1.0.1 is above 1.0.0, which makes the update mandatory. A 2-second timeout
        // is set so the test can wait past it.
        server.setConfig("latest_version", "1.1.0");
        server.setConfig("min_version", "1.0.1");
        remote("splash_timeout_seconds", 2);
        for (String scheme : new String[] {"http", "https"}) {
            // The same server is addressed over http and then https. In both cases the splash must
            // offer only the store.
            System.setProperty("api.url", scheme + "://127.0.0.1:" + server.port() + "/xmlrpc");
            SplashActivity splash = splashVersionFirst();
            waitUntil(() -> splash.updateRequired);
            Thread.sleep(2000); // past the start's timeout: no no-network dialog over the prompt
            settle();
            Dialog prompt = getLatestDialog();
            assertTrue(prompt instanceof MessageDialog);
            // Past the timeout there is still only the prompt, and no screen has started.
            assertNull(nextStarted());
            prompt.findViewById(R.id.btnDialogPositive).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(splash.isFinishing());
            assertEquals(STORE, nextStarted().getDataString());
        }
    }

    @Test
    public void theNoNetworkDialogOpensMainOnTheCardAfterTheTimeoutOrWelcomeOffline() {
        // Offline, the splash shows the no-network dialog. Its positive button leads to Welcome
        // after 100 ms of looper time, since no account is stored.
        network(false);
        SplashActivity offline = start(SplashActivity.class);
        waitUntil(() -> getLatestDialog() != null);
        getLatestDialog().findViewById(R.id.btnDialogPositive).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(WelcomeActivity.class.getName(), screen(leave(offline)));

        network(true);
        logIn(MARIE);
        app.account.put("active", false); // an inactive stored account is not refreshed: the splash waits
        app.setAccount(app.account);
        // A 1-second timeout. The wait below is for a dialog other than the one left over from the
        // first part.
        remote("splash_timeout_seconds", 1);
        Dialog before = getLatestDialog();
        SplashActivity waiting = start(SplashActivity.class);
        waitUntil(() -> getLatestDialog() != before);
        Dialog dialog = getLatestDialog();
        assertEquals(app.getString(R.string.errorNoNetworkSplash), Forms.message(dialog));
        assertNull(nextStarted());
        dialog.findViewById(R.id.btnDialogPositive).performClick();
        // With a stored account, the dialog's button opens Main on the card tab through "toCard"
        // and finishes the splash.
        Intent next = nextStarted();
        assertEquals(MainActivity.class.getName(), screen(next));
        assertTrue(next.getBooleanExtra("toCard", false));
        assertTrue(waiting.isFinishing());
        ActivityController<MainActivity> main = buildActivity(MainActivity.class, next).setup();
        // "toCard" selects tab 2. After the user taps the home tab, restarting Main keeps tab 0
        // rather than going back to the card.
        assertEquals(2, main.get().currentTab);
        main.get().findViewById(R.id.LinearLayoutHome).performClick();
        main.pause().stop().restart().resume(); // back from another screen, on the tab the user chose
        assertEquals(0, main.get().currentTab);
    }

    @Test
    public void whenTheNetworkComesBackTheSessionTractsAndExclusiveProductsLoad() {
        // A saved store with id 101. Started offline, Main loads no tracts.
        app.retail = new Retail(Collections.singletonMap("id", 101));
        app.saveRetail();
        network(false);
        start(MainActivity.class);
        settle();
        assertNull(app.catalogueTracts);

        network(true);
        // The connectivity broadcast is sent by hand. On it the app opens a session and loads the
        // two tracts.
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        waitUntil(() -> app.session != null && app.session.getToken() != null
                && app.catalogueTracts != null && app.catalogueTracts.size() == 2);

        network(false);
        // The exclusive products of catalogue 21 get no adapter while offline, and the next
        // reconnect broadcast fills the list with more than one product.
        app.catalogueBonus = new Catalogue(Collections.singletonMap("id", 21));
        ListView products = (ListView) start(ProductsExcluActivity.class).findViewById(R.id.listViewProducts);
        settle();
        assertNull(products.getAdapter());
        network(true);
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        waitUntil(() -> products.getAdapter() != null && products.getAdapter().getCount() > 1);
    }
}
