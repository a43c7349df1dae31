// Stand-in for Google Analytics (play-services-analytics) com.google.android.gms.analytics.GoogleAnalytics: its
// Play-services 16 build is not served and 8.4 clashes with location 16.
package com.google.android.gms.analytics;

import android.content.Context;

/** Hands out trackers; nothing is ever sent anywhere. */
public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new GoogleAnalytics();
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
