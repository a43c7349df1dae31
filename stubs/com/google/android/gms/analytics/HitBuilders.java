// Stand-in for Google Analytics (play-services-analytics) com.google.android.gms.analytics.HitBuilders: not served.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/** Builders of the parameter maps that Tracker.send takes. */
public class HitBuilders {

    public static class ScreenViewBuilder {
        private final Map<String, String> map = new HashMap<String, String>();

        public ScreenViewBuilder() {
            map.put("&t", "screenview");
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(map);
        }
    }

    public static class EventBuilder {
        private final Map<String, String> map = new HashMap<String, String>();

        public EventBuilder() {
            map.put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            put("&el", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            map.put("&ev", Long.toString(value));
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(map);
        }

        private void put(String key, String value) {
            if (value != null)
                map.put(key, value);
        }
    }
}
