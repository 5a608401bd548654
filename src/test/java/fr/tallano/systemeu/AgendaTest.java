/*
 * Checks the agenda features against the local server. Each test first loads a store with atStore.
 * It then either drives MainActivity's agenda tab or opens AgendaDetailsActivity directly with an
 * item picked from app.news by loadNews. Expected titles and date ranges come from the server's
 * data, with dates built relative to today through day, so they never go stale. Reminders are
 * checked through Robolectric's shadow AlarmManager and NotificationManager, and the screens a
 * click opens are checked through nextStarted.
 */
package fr.tallano.systemeu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;

import d3.Account;
import d3.AlarmItem;
import d3.NewsList;
import fr.magasinsu.app.R;
import fr.tallano.systemeu.activity.AgendaDetailsActivity;
import fr.tallano.systemeu.activity.MagasinsParticipantsActivity;
import fr.tallano.systemeu.activity.MainActivity;
import fr.tallano.systemeu.activity.SplashActivity;
import fr.tallano.systemeu.activity.WelcomeActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import z2.StorageUtils;

/** Agenda and reminders: the news tab, an item's details and its reminder, the reminder's tap. */
public class AgendaTest extends AppTestBase {

        /** Loads the store's news as the main screen does, and returns the item of that id. */
    private AlarmItem loadNews(int id) {
        // Clearing the list first makes the wait below end only when a new answer arrives.
        // Otherwise a list left by an earlier call would satisfy it at once, and the offline case
        // could not be told apart from a fresh load.
        app.news = null;
        app.refreshData();
        waitUntil(() -> app.news != null);
        for (AlarmItem item : app.news) {
            if (item.getId() == id) {
                return item;
            }
        }
        // An id missing from the loaded news fails the test here instead of returning null.
        throw new AssertionError("no news " + id);
    }

    private AgendaDetailsActivity details(AlarmItem item) {
        // The item travels as the "agenda" extra. The tests read it back by casting that extra to
        // HashMap and looking up keys such as "label" and "id".
        return start(AgendaDetailsActivity.class, new Intent(app, AgendaDetailsActivity.class).putExtra("agenda", item));
    }

    /**
     * Formats a day relative to today with the pattern the screens show. For example, day(2) is
     * the date two days after today and day(0) is today.
     */
    private static String day(int fromToday) {
        return LocalDate.now().plusDays(fromToday).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
    }

    /**
     * Reads the text of a TextView under the given root. The cast fails if the id names another
     * kind of view.
     */
    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * The shadow lists the alarms the app scheduled, so tests can read their trigger time, see
     * that none remain, or fire them.
     */
    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void theAgendaTabShowsTheStoreNewsLoadedAndStored() {
        atStore(101);
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class).putExtra("guest", true));
        // The guest main screen requests the news by itself. Waiting here keeps the tab click from
        // working on an empty list.
        waitUntil(() -> app.news != null);

        main.findViewById(R.id.LinearLayoutAgenda).performClick();
        // Runs the work the tab click posted, so the page list is filled before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = main.findViewById(R.id.pageList);
        assertEquals(2, list.getAdapter().getCount());
        // Each adapter row is a CharSequence array: index 0 holds the title and index 1 the "du …
        // au …" date range.
        CharSequence[] first = (CharSequence[]) list.getAdapter().getItem(0);
        CharSequence[] second = (CharSequence[]) list.getAdapter().getItem(1);
        assertEquals("Semaine du terroir", first[0]);
        assertEquals("du " + day(2) + " au " + day(9), first[1]);
        assertEquals("Collecte solidaire", second[0]);
        assertEquals("du " + day(0) + " au " + day(3), second[1]);
        // The loaded news are also written to news.ini, one entry for each of the two rows shown.
        assertEquals(2, ((NewsList) StorageUtils.load(app, "news.ini")).size());

        // Position 1 is the second row, so the started details screen must carry "Collecte
        // solidaire".
        list.performItemClick(null, 1, 1);
        Intent next = nextStarted();
        assertEquals(AgendaDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Collecte solidaire", ((HashMap<?, ?>) next.getSerializableExtra("agenda")).get("label"));
    }

    @Test
    public void detailsShowTheItemAndItsReminderIsSetThenCancelled() {
        atStore(101);
        AlarmItem item = loadNews(51);
        AgendaDetailsActivity screen = details(item);
        View root = screen.getWindow().getDecorView();
        assertEquals("Semaine du terroir", text(root, R.id.textViewNewsTitle));
        assertEquals("du " + day(2) + " au " + day(9), text(root, R.id.textViewNewsDate));
        assertEquals("Producteurs locaux en magasin.", text(root, R.id.textViewNewsDescription));
        // The tag stored under image_loader_url is the URL the image loader was asked for, so the
        // request is checked without any download.
        assertEquals(item.getImageUrl(), screen.findViewById(R.id.imageViewNews).getTag(R.id.image_loader_url));

        // The first click checks the box. It schedules an alarm at the item's date, shows the
        // TextNotifOk message and records the reminder flag for id 51 in the app.
        screen.findViewById(R.id.checkBoxNews).performClick();
        // peekNextScheduledAlarm returns the earliest pending alarm, whose trigger time must equal
        // the item's date in milliseconds.
        ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(item.getDate().getTime(), alarm.getTriggerAtMs());
        assertEquals(screen.getString(R.string.TextNotifOk), Forms.message(ShadowDialog.getLatestDialog()));
        assertTrue(app.isNewsEnabled(51));

        // The second click unchecks the box. It cancels the alarm, so none remains, and shows
        // TextNotifKo.
        screen.findViewById(R.id.checkBoxNews).performClick();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertEquals(screen.getString(R.string.TextNotifKo), Forms.message(ShadowDialog.getLatestDialog()));
        assertFalse(app.isNewsEnabled(51));

        screen.findViewById(R.id.BtnVoirMagasin).performClick();
        Intent next = nextStarted();
        assertEquals(MagasinsParticipantsActivity.class.getName(), next.getComponent().getClassName());
        // The participating stores screen receives the item id as "newsId". The -1 default is
        // returned only when the extra is missing.
        assertEquals(51, next.getIntExtra("newsId", -1));
    }

    @Test
    public void theReminderIsPostedAtItsTimeAndItsTapOpensTheItemThroughTheSplash() throws Exception {
        atStore(101);
        AlarmItem item = loadNews(52);
        // Stores an active account directly, as a login would, without sending any request to the
        // server.
        Account stored = new Account();
        stored.put("identifier", MARIE);
        stored.put("active", true);
        app.setAccount(stored);
        // Turns on the reminder flag for 52 and schedules its alarm through the application
        // itself, without going through the details screen.
        app.setAlarmEnabled(52, true);
        app.scheduleAlarm(app, item);

        ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(item.getDate().getTime(), alarm.getTriggerAtMs());
        // fireAlarm delivers the alarm's PendingIntent. Idling the looper then lets the posted
        // notification appear under the item's id, 52.
        alarms().fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        Notification posted = notifications.getNotification(52);
        assertEquals("Collecte solidaire", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The saved intent is the one wrapped in the notification's content PendingIntent, which
        // is what a tap would start.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        SplashActivity splash = start(SplashActivity.class, tap);
        // By the time the splash finishes, it must have removed notification 52.
        waitUntil(splash::isFinishing);
        assertNull(notifications.getNotification(52));

        // The splash's next screen is started with its own intent, and that screen in turn starts
        // the details screen for item 52.
        start(MainActivity.class, nextStarted());
        Intent next = nextStarted();
        assertEquals(AgendaDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(52, ((HashMap<?, ?>) next.getSerializableExtra("agenda")).get("id"));
    }

    @Test
    public void aNationalItemHasNoStoresAndAPastReminderNoToggle() {
        // With store 102 loaded, item 52 has no stores button but keeps its toggle. Item 54, dated
        // today, shows a single "le" date and no reminder controls.
        atStore(102);
        View national = details(loadNews(52)).getWindow().getDecorView();
        assertEquals(View.GONE, national.findViewById(R.id.BtnVoirMagasin).getVisibility());
        assertEquals(View.VISIBLE, national.findViewById(R.id.checkBoxNews).getVisibility());

        View past = details(loadNews(54)).getWindow().getDecorView();
        assertEquals("le " + day(0), text(past, R.id.textViewNewsDate));
        assertEquals("Au rayon crèmerie, toute la journée.", text(past, R.id.textViewNewsDescription));
        assertEquals(View.GONE, past.findViewById(R.id.checkBoxNews).getVisibility());
        assertEquals(View.GONE, past.findViewById(R.id.etrenotifietxt).getVisibility());
        assertEquals(View.VISIBLE, past.findViewById(R.id.BtnVoirMagasin).getVisibility());
    }

    @Test
    public void backFromANotificationGoesToWelcomeOnlyWithoutAccount() {
        atStore(101);
        AlarmItem item = loadNews(52);
        // pendingNotificationId marks the details screen as opened from a notification. Creating
        // the screen resets it to -1.
        app.pendingNotificationId = 52;
        AgendaDetailsActivity guest = details(item);
        assertEquals(-1, app.pendingNotificationId);
        // Without an account, going back from a notification opens WelcomeActivity.
        guest.findViewById(R.id.RelativeLayoutBtnBack).performClick();
        assertEquals(WelcomeActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Once logged in, going back from a notification only finishes the screen and starts
        // nothing.
        logIn(MARIE);
        app.pendingNotificationId = 52;
        AgendaDetailsActivity member = details(item);
        member.findViewById(R.id.RelativeLayoutBtnBack).performClick();
        assertTrue(member.isFinishing());
        assertNull(nextStarted());
    }

    @Test
    public void aRefreshKeepsTheRemindersSetAndOfflineTheStoredNewsAreShown() {
        atStore(101);
        loadNews(51);
        // The flag is set after a first load. Each later load must carry it onto the fresh items,
        // for 51 only.
        app.setAlarmEnabled(51, true);
        assertTrue(loadNews(51).isAlarmEnabled());
        assertFalse(loadNews(52).isAlarmEnabled());

        // With no active network, the load falls back to the stored news: still two items, and 51
        // keeps its flag.
        offline();
        AlarmItem stored = loadNews(51);
        assertEquals(2, app.news.size());
        assertTrue(stored.isAlarmEnabled());
    }
}
