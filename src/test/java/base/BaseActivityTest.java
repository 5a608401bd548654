/*
 * Drives BaseActivity's progress overlay on a real activity and counts the children of the content
 * view to watch the overlay appear and go.
 */
package base;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    @Test
    public void progressIsOneOverlayThatHidesAfterTheLoadingTimeout() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        int views = content.getChildCount();

        activity.showProgress();
        // A second showProgress adds no second overlay, and a second hideProgress removes nothing
        // more.
        activity.showProgress();
        assertEquals(views + 1, content.getChildCount());
        activity.hideProgress();
        activity.hideProgress();
        assertEquals(views, content.getChildCount());

        activity.loadingTimeout = 45000;
        activity.showProgress();
        // With a 45-second timeout, 44 seconds of idle time leave the overlay shown; two more
        // seconds (46 in all) pass the timeout and the overlay is removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(44));
        assertEquals(views + 1, content.getChildCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(views, content.getChildCount());
    }
}
