/*
 * Wraps Android services for the app's reminders and a few screen tasks: alarms that broadcast a
 * given intent at a wall-clock time, the reminder notification channel, closing notifications,
 * opening links, and reading a view's position or image. scheduleAlarm and cancelAlarm find the
 * same alarm through the shared alarmIntent builder. Both must therefore get the same id and an
 * intent that matches (same action, component and data). On Android 8 and later, initialize must
 * run before reminders are posted on CHANNEL_ID.
 */
package z2;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.EditText;

import fr.magasinsu.app.R;
import fr.tallano.systemeu.SystemeUApplication;

/** Reminder alarms and notifications, links, and a few view helpers. */
public final class NotificationUtils {

    /** The channel the reminder notifications are posted on. */
    public static final String CHANNEL_ID = "reminders";

    private NotificationUtils() {
    }

    /** Creates the reminder channel (called once the application is created). */
    public static void initialize() {
        // Channels exist only from Android 8; older versions post notifications without one.
        // Creating a channel whose id already exists does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Context context = SystemeUApplication.getInstance();
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.shell_reminders_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /**
     * The id becomes the request code, and together with the intent it decides which pending
     * broadcast is reused. FLAG_IMMUTABLE is added on every call because Android 12 and later
     * require a mutability flag.
     */
    private static PendingIntent alarmIntent(Context context, Intent intent, Integer id, int flags) {
        return PendingIntent.getBroadcast(context, id, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Sets an alarm that broadcasts the intent at triggerAtMillis; id tells the alarms apart. */
    public static void scheduleAlarm(Context context, Intent intent, Integer id, long triggerAtMillis, long unused) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP reads triggerAtMillis as System.currentTimeMillis time and wakes the device.
        // With FLAG_UPDATE_CURRENT, a new call with the same id and intent replaces the extras of
        // the alarm already pending.
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, alarmIntent(context, intent, id, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /** Cancels the alarm scheduleAlarm set for this id and intent. */
    public static void cancelAlarm(Context context, Intent intent, Integer id) {
        // The alarm was set with this action (SystemeUApplication.scheduleAlarm); without it the
        // intent would not match and the reminder would still fire.
        intent.setAction("MY_ALARM_NOTIFICATION");
        // FLAG_NO_CREATE returns null instead of creating a pending intent when none matches, so
        // cancelling an id that was never scheduled does nothing.
        PendingIntent pending = alarmIntent(context, intent, id, PendingIntent.FLAG_NO_CREATE);
        if (pending != null) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pending);
            // Cancelling the pending intent as well means a later FLAG_NO_CREATE lookup finds
            // nothing.
            pending.cancel();
        }
    }

    public static void cancelNotification(Context context, int id) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }

    /** Opens the address outside the app (browser, store, phone...). */
    public static void openLink(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // When no app can open the address, the exception is only printed and the tap has no
            // effect.
            e.printStackTrace();
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        return AppUtils.isNetworkAvailable(context);
    }

    public static void hideKeyboard(Activity activity, EditText field) {
        AppUtils.hideKeyboard(activity, field.getWindowToken());
    }

    /** Where the view sits in its window, in pixels. */
    public static Point getViewLocation(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        // The position is relative to the window, not the screen, so it includes any offset of the
        // window itself.
        return new Point(location[0], location[1]);
    }

    /** A picture of the view as drawn now (null when it has no size yet). */
    public static Bitmap getViewBitmap(View view) {
        // Before layout the view has zero width or height, and createBitmap would throw, so null
        // is returned instead; a 100 by 50 view gives a bitmap of 20,000 bytes at 4 bytes a pixel.
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
