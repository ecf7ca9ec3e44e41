// Stands in for com.google.android.gms.analytics.GoogleAnalytics of Google Play services (play-services-analytics).
// Google Analytics is not here: trackers write their hits to the log.
package com.google.android.gms.analytics;

import android.content.Context;

/** Makes Trackers. */
public final class GoogleAnalytics {
    private final Context context;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics(context.getApplicationContext());
    }

    /** A tracker configured by the given xml resource (its name is logged with each hit). */
    public Tracker newTracker(int configResId) {
        return new Tracker(context.getResources().getResourceEntryName(configResId));
    }
}
