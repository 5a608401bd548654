/*
 * Sends analytics events through Firebase Analytics, each stamped with three site values. init
 * must run first. It keeps the analytics instance and the values in static fields, which send
 * reads for every hit.
 */
package d1;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The tagger: holds the site the hits belong to (sub-domain, site id, sub-site, from the
 * AT_* resources) and hands each hit, stamped with them, to analytics.
 */
public final class TagTracker {

    private static FirebaseAnalytics analytics;
    private static String subDomain;
    private static String siteId;
    private static String subSite;

    private TagTracker() {
    }

    public static void init(Context context, String subDomain, String siteId, String subSite) {
        TagTracker.analytics = FirebaseAnalytics.getInstance(context);
        TagTracker.subDomain = subDomain;
        TagTracker.siteId = siteId;
        TagTracker.subSite = subSite;
    }

    /** Sends one hit; before init there is no site to send it for and it is dropped. */
    public static void send(String event, Bundle params) {
        if (analytics == null) {
            return;
        }
        // The caller's Bundle is changed in place, and any of its own keys with these names are
        // overwritten.
        params.putString("sub_domain", subDomain);
        params.putString("site_id", siteId);
        params.putString("sub_site", subSite);
        analytics.logEvent(event, params);
    }
}
