/*
 * Stand-in for com.google.android.gms.analytics.GoogleAnalytics of the Play services analytics
 * library, whose implementation is not served on Maven Central; it holds only the members the app
 * calls and sends nothing off the device.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Process-wide entry point: a logger, and trackers configured from an XML resource.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private final Context mContext;
    private final Logger mLogger = new Logger();

    private GoogleAnalytics(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics(context);
        }
        return sInstance;
    }

    public Logger getLogger() {
        return mLogger;
    }

    /**
     * Creates a tracker from an XML resource of the form
     * &lt;resources&gt;&lt;string name="ga_trackingId"&gt;...&lt;/string&gt;...&lt;/resources&gt;;
     * the tracking id is the only entry used.
     */
    public Tracker newTracker(int configResId) {
        String trackingId = null;
        XmlResourceParser parser = mContext.getResources().getXml(configResId);
        try {
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && "string".equals(parser.getName())
                        && "ga_trackingId".equals(parser.getAttributeValue(null, "name"))) {
                    trackingId = parser.nextText().trim();
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("Cannot read tracker configuration " + configResId, e);
        } finally {
            parser.close();
        }
        return new Tracker(trackingId, mLogger);
    }
}
