package com.dortevik.android.asl.managers.interfaces;

import com.dortevik.android.asl.analytics.Event;

/**
 * Logger manager interface
 */
public interface ILoggerManager {

    /**
     * Starts logging; in debug mode events are also written to a local file.
     */
    void startLogger(boolean isDebug);

    void stopLogger();

    void trackAnalyticsEvent(Event event);

    void trackAnalyticsScreen(String screenName);

}
