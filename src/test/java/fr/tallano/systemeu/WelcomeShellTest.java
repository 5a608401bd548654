/*
 * Drives the welcome slides, the main screen's header, tabs, back stack and quit flow, the guest
 * and account-created paths, the rate-me counter and the web pages under Robolectric. It checks
 * started intents, drawable resource ids and shared preferences. Helpers advance the main looper
 * by a time span, read the resource a view's image came from, read text from an activity or a
 * dialog, and return what a click started. The remote value external_hosts, set by one test to
 * choose which links leave the offers page, is cleared after every test so it doesn't carry over.
 */
package fr.tallano.systemeu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowDialog.getLatestDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import d3.Retail;

import dialog.QuitDialog;

import fr.magasinsu.app.R;
import fr.tallano.systemeu.activity.*;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import r2.RateMeDialog;

import t2.DeviceUtils;

/** Welcome, the main screen's shell, rate-me, and the legal, info and web pages. */
public class WelcomeShellTest extends AppTestBase {

    @After
    public void resetRemoteConfig() {
        // A null value removes the remote entry, and fetchAndActivate applies the change.
        FirebaseRemoteConfig.getInstance().setRemoteValue("external_hosts", null);
        FirebaseRemoteConfig.getInstance().fetchAndActivate();
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static int resId(View view) {
        // ImageViews are read through their drawable and other views through their background. The
        // shadow reports the resource id the drawable came from, which tells the active dot and
        // tab icons apart.
        return shadowOf(view instanceof ImageView ? ((ImageView) view).getDrawable() : view.getBackground()).getCreatedFromResId();
    }

    private static String text(Object screen, int id) {
        // Anything that isn't an Activity is cast to Dialog, so only those two kinds may be
        // passed.
        View view = screen instanceof Activity ? ((Activity) screen).findViewById(id) : ((Dialog) screen).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    private String openedBy(Activity screen, int id) {
        // Earlier intents are cleared so nextStarted returns the one this click started. Component
        // intents give their class name; view intents give their data URI.
        shadowOf(app).clearNextStartedActivities();
        screen.findViewById(id).performClick();
        Intent next = nextStarted();
        return next.getComponent() != null ? next.getComponent().getClassName() : next.getDataString();
    }

    private String loaded(Activity screen, int id) {
        return shadowOf((WebView) screen.findViewById(id)).getLastLoadedUrl();
    }

    @Test
    public void welcomeTurnsItsSlidesAndOpensEachOfItsScreens() {
        ActivityController<WelcomeActivity> controller = buildActivity(WelcomeActivity.class).setup();
        WelcomeActivity welcome = controller.get();
        ViewPager pager = welcome.findViewById(R.id.pagerWelcome);
        LinearLayout dots = welcome.findViewById(R.id.linearPuces);
        // Three slides give three dots, and the shared header's location button is hidden on this
        // screen.
        assertEquals(3, dots.getChildCount());
        assertEquals(View.GONE, welcome.findViewById(R.id.RelativeLayoutBtnLocation).getVisibility());

        // Slides turn on a timer. After 5 s the pager is on slide 1 with its dot dark and the
        // first dot light, and 10 s more brings it back to slide 0.
        idle(5000);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(R.drawable.puce_bluelight, resId(dots.getChildAt(0)));
        assertEquals(R.drawable.puce_bluedark, resId(dots.getChildAt(1)));
        idle(10000);
        assertEquals(0, pager.getCurrentItem());

        // links and screens are parallel arrays: each button must open the class at the same
        // index.
        int[] links = {R.id.BtnSignUp, R.id.textLogin, R.id.buttonPersoData, R.id.buttonLegale, R.id.buttonCookies, R.id.textSkip};
        Class<?>[] screens = {SignUpActivity.class, LoginActivity.class, PersoDataWebViewActivity.class,
                MentionsLegalesWebviewActivity.class, CookiesWebViewActivity.class, MainActivity.class};
        for (int i = 0; i < links.length; i++) {
            assertEquals(screens[i].getName(), openedBy(welcome, links[i]));
        }
        welcome.findViewById(R.id.textSkip).performClick();
        // Skip opens MainActivity with the guest extra set to true.
        assertTrue(nextStarted().getBooleanExtra("guest", false));

        // Logging in while welcome is stopped makes it finish itself when it restarts.
        controller.pause().stop();
        logIn(PAUL);
        controller.restart();
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void mainShowsTheHeaderTabsAndPageStackThenQuits() {
        logIn(MARIE);
        Map<String, Object> store = new HashMap<>();
        store.put("id", 101);
        store.put("name", "Magasin du Vieux-Port");
        app.retail = new Retail(store);
        app.saveRetail();
        MainActivity main = start(MainActivity.class);
        settle();

        // The header shows the logged-in account's greeting and bonus, and the saved store's name.
        assertEquals("Bienvenue Mme Marie Durand", text(main, R.id.textViewClientNameHeader));
        assertEquals("12.50", text(main, R.id.textViewClientBonusHeader));
        assertEquals("Magasin du Vieux-Port", text(main, R.id.textViewRetailNameHeader));
        int[] tabs = {R.id.LinearLayoutHome, R.id.LinearLayoutMyPosition, R.id.LinearLayoutCardU, R.id.LinearLayoutMyList, R.id.LinearLayoutAgenda};
        int[] icons = {R.drawable.menu1_accueil_actif, R.drawable.menu2_magasin_actif, R.drawable.menu3_carte_u_actif,
                R.drawable.menu5_listes_actif, R.drawable.menu4_agenda_actif};
        // Tabs are clicked from last to first so each click moves to a new tab. currentTab must
        // match the index, and each tab shows its active icon and a non-empty label. Only the card
        // tab (index 2) sets screen brightness to 1; the others set -1, which leaves the system
        // setting in charge.
        for (int i = tabs.length - 1; i >= 0; i--) {
            LinearLayout tab = main.findViewById(tabs[i]);
            tab.performClick();
            settle();
            assertEquals(i, main.currentTab);
            assertEquals(icons[i], resId(tab.getChildAt(0)));
            assertFalse(((TextView) tab.getChildAt(1)).getText().toString().isEmpty());
            assertEquals(i == 2 ? 1f : -1f, main.getWindow().getAttributes().screenBrightness, 0f);
        }
        assertEquals(PersonalInformationActivity.class.getName(), openedBy(main, R.id.relativeLayoutBtnInfoPerso));

        // Opening the locator hides the include view. The first back pops that page and shows it
        // again without a dialog; the second back asks to quit, and confirming finishes the
        // screen.
        main.findViewById(R.id.RelativeLayoutBtnLocation).performClick();
        settle();
        assertEquals(View.GONE, main.findViewById(R.id.include).getVisibility());
        main.onBackPressed();
        settle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.include).getVisibility());
        assertNull(getLatestDialog());
        main.onBackPressed();
        getLatestDialog().findViewById(R.id.btnDialogPositive).performClick();
        assertTrue(getLatestDialog() instanceof QuitDialog);
        assertTrue(main.isFinishing());
    }

    @Test
    public void guestsGetWelcomeAndLeaveOnBackWhileMainAnswersDecoAndAccountCreated() {
        // A guest with a stored store sees the info button, which opens WelcomeActivity, and back
        // finishes main at once without the quit dialog.
        app.retail = new Retail(Collections.singletonMap("id", 102));
        app.saveRetail();
        MainActivity guest = start(MainActivity.class, new Intent(app, MainActivity.class).putExtra("guest", true));
        settle();
        assertEquals(View.VISIBLE, guest.findViewById(R.id.relativeLayoutBtnInfoPerso).getVisibility());
        assertEquals(WelcomeActivity.class.getName(), openedBy(guest, R.id.relativeLayoutBtnInfoPerso));
        guest.onBackPressed();
        assertTrue(guest.isFinishing());

        logIn(PAUL);
        ActivityController<MainActivity> controller = buildActivity(MainActivity.class).setup();
        settle();
        // pendingAccount must be set before the account-created intent arrives; the dialog greets
        // that account and then clears it.
        app.pendingAccount = app.account;
        controller.newIntent(new Intent(app, MainActivity.class).setAction("intent_action_account_created"));
        assertEquals("M Paul Martin, votre compte a bien été créé",
                text(getLatestDialog(), R.id.dialogMessage));
        assertNull(app.pendingAccount);
        shadowOf(app).clearNextStartedActivities();
        // The deco extra sends the user back to WelcomeActivity.
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("deco", true));
        assertEquals(WelcomeActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void theTenthLaunchAsksForARatingAndRemembersTheAnswer() {
        SharedPreferences prefs = app.getSharedPreferences("shared_preference_dialog_rate_me", 0);
        // A launch count of 10 makes the next main start show RateMeDialog.
        prefs.edit().putInt("nb_launch_rate_me", 10).commit();
        MainActivity main = start(MainActivity.class);
        assertTrue(getLatestDialog() instanceof RateMeDialog);
        // The neutral button marks the popup as shown and resets the launch count to 0.
        getLatestDialog().findViewById(R.id.btnDialogNeutral).performClick();
        assertTrue(prefs.getBoolean("popup_rate_me_already_shown", false));
        assertEquals(0, prefs.getInt("nb_launch_rate_me", -1));

        // From there, each shouldShowRateMe call counts a launch: five return false, and the sixth
        // returns true and shows the dialog again.
        for (int launch = 0; launch < 5; launch++) {
            assertFalse(SystemeUApplication.shouldShowRateMe(main));
        }
        assertTrue(SystemeUApplication.shouldShowRateMe(main));
        // The negative button turns the popup off. Later calls return false, and the stored count
        // still reads 5.
        getLatestDialog().findViewById(R.id.btnDialogNegative).performClick();
        assertFalse(prefs.getBoolean("show_popup_rate_me", true));
        assertFalse(SystemeUApplication.shouldShowRateMe(main));
        assertEquals(5, prefs.getInt("nb_launch_rate_me", -1));

        // Once re-enabled, the positive button opens the app's market page and also turns the
        // popup off.
        prefs.edit().putBoolean("show_popup_rate_me", true).commit();
        assertTrue(SystemeUApplication.shouldShowRateMe(main));
        shadowOf(app).clearNextStartedActivities();
        getLatestDialog().findViewById(R.id.btnDialogPositive).performClick();
        assertEquals("market://details?id=fr.magasinsu.app", nextStarted().getDataString());
        assertFalse(prefs.getBoolean("show_popup_rate_me", true));

        prefs.edit().putBoolean("show_popup_rate_me", true).putInt("nb_launch_rate_me", 3).commit();
        // When offline, the check returns false and leaves the count of 3 untouched.
        offline();
        assertFalse(SystemeUApplication.shouldShowRateMe(main));
        assertEquals(3, prefs.getInt("nb_launch_rate_me", -1));
    }

    @Test
    public void legalAndInfoPagesShowTheirPageAndGoBack() {
        // Each web page loads the URL held in its string resource.
        assertEquals(app.getString(R.string.URL_MENTIONS_LEGALES), loaded(start(MentionsLegalesWebviewActivity.class), R.id.webview));
        assertEquals(app.getString(R.string.URL_PERSO_DATA), loaded(start(PersoDataWebViewActivity.class), R.id.webview));
        assertEquals(app.getString(R.string.URL_COOKIES), loaded(start(CookiesWebViewActivity.class), R.id.webview));
        MentionsLegalesActivity legal = start(MentionsLegalesActivity.class);
        TextView cgu = legal.findViewById(R.id.textViewCGU);
        // The CGU text carries a ClickableSpan; clicking the first one opens Url_CGU.
        ClickableSpan[] link = ((Spanned) cgu.getText()).getSpans(0, cgu.length(), ClickableSpan.class);
        link[0].onClick(cgu);
        assertEquals(app.getString(R.string.Url_CGU), nextStarted().getDataString());
        // The back button finishes each of these pages.
        for (Activity page : new Activity[] {legal, start(InformationsActivity.class), start(CookiesWebViewActivity.class)}) {
            page.findViewById(R.id.RelativeLayoutBtnBack).performClick();
            assertTrue(page.isFinishing());
        }
    }

    @Test
    public void catalogueAndOffersPagesLoadTheirUrlAndSendLinksOutside() {
        // external_hosts holds a comma-separated list; fetchConfig is called so DeviceUtils takes
        // the new value before the pages start.
        FirebaseRemoteConfig.getInstance().setRemoteValue("external_hosts", "autre.example, partenaire.example");
        DeviceUtils.getInstance().fetchConfig();
        InformationsActivity from = start(InformationsActivity.class);
        String page = "https://www.example.com/catalogue/11";
        CatalogWebviewActivity.startCatalog(from, page);
        CatalogWebviewActivity catalog = buildActivity(CatalogWebviewActivity.class, nextStarted()).setup().get();
        WebView catalogView = catalog.findViewById(R.id.webview_catalog);
        assertEquals(page, shadowOf(catalogView).getLastLoadedUrl());
        // The catalog takes over a YouTube link instead of loading it in the WebView.
        assertTrue(shadowOf(catalogView).getWebViewClient().shouldOverrideUrlLoading(catalogView, "https://m.youtube.com/watch?v=1"));

        OffersWebviewActivity.start(from, "https://www.example.com/offres");
        OffersWebviewActivity offers = buildActivity(OffersWebviewActivity.class, nextStarted()).setup().get();
        WebView offersView = offers.findViewById(R.id.webview_offers);
        assertEquals("https://www.example.com/offres", shadowOf(offersView).getLastLoadedUrl());
        // A host listed in external_hosts is opened outside with its URL unchanged, while a
        // couponnetwork redirect is opened at its decoded url parameter.
        assertTrue(shadowOf(offersView).getWebViewClient().shouldOverrideUrlLoading(offersView, "https://partenaire.example/bon"));
        assertEquals("https://partenaire.example/bon", nextStarted().getDataString());
        assertTrue(shadowOf(offersView).getWebViewClient().shouldOverrideUrlLoading(offersView,
                "https://open-external.couponnetwork.fr/r?url=https%3A%2F%2Fwww.example.com%2Fbon2"));
        assertEquals("https://www.example.com/bon2", nextStarted().getDataString());
        for (Activity screen : new Activity[] {catalog, offers}) {
            screen.findViewById(R.id.BtnBack).performClick();
            assertTrue(screen.isFinishing());
        }

        // When offline, neither start helper opens a page, and a no-network dialog shows instead.
        offline();
        CatalogWebviewActivity.startCatalog(from, page);
        OffersWebviewActivity.start(from, "https://www.example.com/offres");
        assertNull(nextStarted());
        assertEquals(app.getString(R.string.errorNoNetworkSplash), text(getLatestDialog(), R.id.dialogMessage));
    }
}
