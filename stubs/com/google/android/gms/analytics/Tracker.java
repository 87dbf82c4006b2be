/*
 * Stand-in for com.google.android.gms.analytics.Tracker of the Play services analytics library,
 * whose implementation is not served on Maven Central; it holds only the members the app calls.
 * Hits are kept in memory and nothing is sent off the device.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps every hit it is sent in a list, each tagged with the tracking id ("tid") and the current
 * screen name ("cd") if one is set.
 */
public class Tracker {

    private final String mTrackingId;
    private final Logger mLogger;
    private final List<Map<String, String>> mHits = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private volatile String mScreenName;

    Tracker(String trackingId, Logger logger) {
        mTrackingId = trackingId;
        mLogger = logger;
    }

    /**
     * Screen name attached to the hits sent from now on.
     */
    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        hit.put("tid", mTrackingId);
        String screenName = mScreenName;
        if (screenName != null) {
            hit.put("cd", screenName);
        }
        mHits.add(hit);
        mLogger.verbose("Hit kept: " + hit);
    }
}
