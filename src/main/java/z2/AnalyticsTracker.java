/*
 * Static helpers that put each hit's fields into a Bundle under fixed keys and pass it to
 * TagTracker with an event name: screen_view, click or search. The private constructor keeps the
 * class from being instantiated.
 */
package z2;

import android.os.Bundle;

import d1.TagTracker;
import d1.TrackingValues;

/**
 * Builds the tracking hits (screens, taps, searches) from their arguments and sends them through
 * the tagger. The level is the site area the hit belongs to ("3" card, "9" header/footer, ...).
 */
public final class AnalyticsTracker {

    private AnalyticsTracker() {
    }

    public static void trackScreen(String page, String level) {
        Bundle hit = new Bundle();
        hit.putString("page", page);
        // The level goes under level2 in both screen and click hits.
        hit.putString("level2", level);
        TagTracker.send("screen_view", hit);
    }

    public static void trackEvent(String level, String name, TrackingValues.NavigationSource source) {
        Bundle hit = new Bundle();
        hit.putString("click", name);
        hit.putString("level2", level);
        // The enum constant's name is sent as the click type, so renaming a NavigationSource
        // constant changes the tracked value.
        hit.putString("click_type", source.name());
        TagTracker.send("click", hit);
    }

    public static void trackSearch(String query, String count) {
        Bundle hit = new Bundle();
        hit.putString("search_term", query);
        // The result count is passed as a string and sent unchanged.
        hit.putString("result_count", count);
        TagTracker.send("search", hit);
    }
}
