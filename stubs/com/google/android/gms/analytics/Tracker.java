// Stand-in for Google Analytics (play-services-analytics) com.google.android.gms.analytics.Tracker: not served.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the values set on it and the hits sent through it in memory (each hit merged with the set
 * values, as the real tracker would send it); no network.
 */
public final class Tracker {
    private final Map<String, String> values = new HashMap<String, String>();
    private final List<Map<String, String>> sentHits = new ArrayList<Map<String, String>>();

    Tracker(String trackingId) {
        values.put("&tid", trackingId);
    }

    public void set(String key, String value) {
        if (value == null)
            values.remove(key);
        else
            values.put(key, value);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(values);
        hit.putAll(params);
        sentHits.add(Collections.unmodifiableMap(hit));
    }

    /** Stand-in only (no such member on the real tracker): the hits sent so far, for tests. */
    public synchronized List<Map<String, String>> getSentHits() {
        return new ArrayList<Map<String, String>>(sentHits);
    }
}
