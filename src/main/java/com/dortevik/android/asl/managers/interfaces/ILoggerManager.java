package com.dortevik.android.asl.managers.interfaces;

import com.dortevik.android.asl.analytics.Event;

/**
 * Logger manager interface
 */
public interface ILoggerManager {

    /**
     * Starts logging; the flag enables debug mode for crash reporting.
     */
    void startLogger(boolean crushlyticsDebug);

    void stopLogger();

    void trackAnalyticsEvent(Event event);

    void trackAnalyticsScreen(String screenName);

}
