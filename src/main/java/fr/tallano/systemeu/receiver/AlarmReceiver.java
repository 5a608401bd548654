/*
 * Runs when an agenda alarm fires: it takes the item id from the intent, looks up its label in the
 * news stored in "news.ini", and posts a notification whose tap opens the splash screen with that
 * id. The id does three jobs, as the notification id, the PendingIntent request code and the
 * "notification_id" extra, so everything about one reminder is keyed by it.
 */
package fr.tallano.systemeu.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import d3.AlarmItem;
import d3.NewsList;
import fr.magasinsu.app.R;
import fr.tallano.systemeu.activity.SplashActivity;
import z2.NotificationUtils;
import z2.StorageUtils;

/**
 * Posts the reminder of an agenda item when its alarm ("MY_ALARM_NOTIFICATION", extra "id")
 * fires, titled with the item's label from the stored news; a tap opens the app on the splash
 * screen with the item's id as "notification_id". It is posted on the reminder channel that
 * NotificationUtils.initialize creates when the app starts.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored.
        if (!"MY_ALARM_NOTIFICATION".equals(intent.getAction())) {
            return;
        }
        // A missing id gives -1, which is then used as the notification id and request code like
        // any other.
        int id = intent.getIntExtra("id", -1);
        String label = context.getString(R.string.pagesReminder);
        // When nothing is stored, or no item matches, the label stays the default reminder string.
        NewsList news = (NewsList) StorageUtils.load(context, "news.ini");
        if (news != null) {
            for (AlarmItem item : news) {
                // The loop does not stop at the first match, so if several items share the id the
                // last one with a label wins.
                if (item.getId() == id && item.getLabel() != null) {
                    label = item.getLabel();
                }
            }
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent open = new Intent(context, SplashActivity.class);
        open.putExtra("notification_id", id);
        // NEW_TASK is needed because a receiver has no activity of its own to start from.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With the id as request code each item gets its own PendingIntent; FLAG_UPDATE_CURRENT
        // refreshes its extras if the same id fires again, and FLAG_IMMUTABLE stops the intent
        // from being changed by whoever fires it.
        PendingIntent tap = PendingIntent.getActivity(context, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Posting under the same id replaces an earlier reminder for that item; auto-cancel
        // removes the notification once it is tapped.
        manager.notify(id, new NotificationCompat.Builder(context, NotificationUtils.CHANNEL_ID)
                .setSmallIcon(R.drawable.menu4_agenda)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(label)
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build());
    }
}
