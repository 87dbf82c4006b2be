/*
 * Stand-in for com.google.android.gms.analytics.HitBuilders of the Play services analytics
 * library, whose implementation is not served on Maven Central; it holds only the members the app
 * calls.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Builders for the hit maps passed to Tracker.send: "t" is the hit type, and an event carries
 * "ec" category, "ea" action, "el" label and "ev" value.
 */
public class HitBuilders {

    /**
     * A screen view hit; the screen name comes from the tracker.
     */
    public static class AppViewBuilder {

        public Map<String, String> build() {
            Map<String, String> params = new HashMap<>();
            params.put("t", "screenview");
            return params;
        }
    }

    public static class EventBuilder {

        private final Map<String, String> mParams = new HashMap<>();

        public EventBuilder() {
            mParams.put("t", "event");
        }

        public EventBuilder setCategory(String category) {
            mParams.put("ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            mParams.put("ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            mParams.put("el", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            mParams.put("ev", Long.toString(value));
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(mParams);
        }
    }
}
