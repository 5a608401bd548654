package z2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NotificationUtilsTest {

    @Test
    public void cancelRemovesTheReminderScheduledForTheItem() {
        Context context = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // As SystemeUApplication.scheduleAlarm / cancelAlarm build their intents: the action is
        // set only when scheduling.
        Intent scheduled = new Intent(context, NotificationUtilsTest.class).setAction("MY_ALARM_NOTIFICATION").putExtra("id", 7);
        NotificationUtils.scheduleAlarm(context, scheduled, 7, 1_900_000_000_000L, 10000000L);
        assertEquals(1_900_000_000_000L, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);

        NotificationUtils.cancelAlarm(context, new Intent(context, NotificationUtilsTest.class).putExtra("id", 7), 7);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }
}
