/*
 * Sends screen views and events to Google Analytics through one lazily created default tracker.
 * Both tracking methods get the tracker from getGATracker, which builds it on first use from the
 * application context and a tracker configuration resource. It then caches the tracker in a map
 * guarded by a lock, so concurrent callers share one instance. trackEvent copies only the
 * non-empty Event fields onto a hit before sending it, and release does nothing.
 */
package com.dortevik.android.asl.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dortevik.android.asl.utils.ASLog;
import com.dortevik.mobile.sip.R;

import java.util.HashMap;

public class GoogleAnalyticsProcessor implements IAnalyticsProcessor {

    private enum GATrackerName {
        DEFAULT
    }

    /**
     * Cache of created trackers, and also the monitor that serializes their lazy creation.
     */
    private final HashMap<GATrackerName, Tracker> mTrackers = new HashMap<>();
    private Context mAppContext;

    public GoogleAnalyticsProcessor(Context appContext) {
        mAppContext = appContext;
    }

    @Override
    public void trackScreen(String screenName) {
        Tracker tracker = getGATracker(GATrackerName.DEFAULT);
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void trackEvent(Event event) {
        Tracker defaultTracker = getGATracker(GATrackerName.DEFAULT);
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
        String eventCategory = event.getCategory();
        // An empty field is not set on the hit at all, rather than being sent as an empty string.
        if (!TextUtils.isEmpty(eventCategory)) {
            eventBuilder.setCategory(eventCategory);
        }
        String eventAction = event.getAction();
        if (!TextUtils.isEmpty(eventAction)) {
            eventBuilder.setAction(eventAction);
        }
        String eventLabel = event.getLabel();
        if (!TextUtils.isEmpty(eventLabel)) {
            eventBuilder.setLabel(eventLabel);
        }
        String eventValue = event.getValue();
        if (!TextUtils.isEmpty(eventValue)) {
            // The value must parse as a non-negative long: 12 is attached, -3 is dropped silently,
            // and abc is logged and dropped. The hit is sent either way.
            try {
                long value = Long.parseLong(eventValue);
                if (value >= 0) {
                    eventBuilder.setValue(value);
                }
            } catch(NumberFormatException exception) {
                ASLog.e("Cannot parse Google Analytics event value: " + exception.getMessage());
            }
        }
        defaultTracker.send(eventBuilder.build());
    }

    private Tracker getGATracker(GATrackerName trackerName) {
        synchronized (mTrackers) {
            if(!mTrackers.containsKey(trackerName)) {
                Tracker tracker = null;
                if(GATrackerName.DEFAULT.equals(trackerName)) {
                    GoogleAnalytics ga = GoogleAnalytics.getInstance(mAppContext);
                    // Sets the library's logger to its verbose level (0), which logs every hit.
                    ga.getLogger().setLogLevel(0);
                    tracker = ga.newTracker(R.xml.ga_default_tracker);
                }

                // Only a tracker that was actually created is stored, so a name with no matching
                // branch gets null from the lookup below.
                if(tracker != null) {
                    mTrackers.put(trackerName, tracker);
                }
            }

            return mTrackers.get(trackerName);
        }
    }

    @Override
    public void release() {
        //ignore
    }
}
