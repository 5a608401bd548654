/*
 * Checks that AnalyticsTracker.trackEvent logs a tap as a FirebaseAnalytics "click" event. The
 * event carries the tag, level, navigation source and the site id passed to TagTracker.init.
 */
package z2;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import d1.TagTracker;
import d1.TrackingValues;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AnalyticsTrackerTest {

    @Test
    public void tapIsSentAsAHitOfTheSite() {
        // The site id "42" given here must reappear as the hit's site_id.
        TagTracker.init(RuntimeEnvironment.getApplication(), "logc", "42", "1");
        AnalyticsTracker.trackEvent("9", "footer::agenda", TrackingValues.NavigationSource.navigation);

        List<FirebaseAnalytics.Event> events = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).getLoggedEvents();
        // The newest event is read, since the instance may already hold earlier ones.
        FirebaseAnalytics.Event hit = events.get(events.size() - 1);
        Bundle params = hit.params;
        assertEquals("click", hit.name);
        assertEquals("footer::agenda", params.getString("click"));
        assertEquals("9", params.getString("level2"));
        assertEquals("navigation", params.getString("click_type"));
        assertEquals("42", params.getString("site_id"));
    }
}
