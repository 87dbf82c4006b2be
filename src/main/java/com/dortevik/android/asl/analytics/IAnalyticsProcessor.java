/*
 * Common contract for analytics back ends: screen tracking, event tracking, release.
 */
package com.dortevik.android.asl.analytics;

public interface IAnalyticsProcessor {

	void trackScreen(String name);
	void trackEvent(Event event);
	void release();
}
