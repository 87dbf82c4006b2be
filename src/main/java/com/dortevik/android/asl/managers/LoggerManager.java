/*
 * Fans analytics screen and event tracking out to processors held in a map keyed by each
 * processor's simple class name, so each kind is held at most once. startLogger registers the
 * analytics processor every time it is absent, and the local one only in debug. stopLogger
 * releases every processor but removes only the local one, so the other stays in the map and a
 * later startLogger does not create it again.
 */
package com.dortevik.android.asl.managers;

import android.content.Context;

import com.dortevik.android.asl.analytics.Event;
import com.dortevik.android.asl.analytics.GoogleAnalyticsProcessor;
import com.dortevik.android.asl.analytics.IAnalyticsProcessor;
import com.dortevik.android.asl.analytics.LocalAnalyticsProcessor;
import com.dortevik.android.asl.managers.interfaces.ILoggerManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class LoggerManager extends AbsManager implements ILoggerManager
{
	
	private final HashMap<String, IAnalyticsProcessor> mProcessors = new HashMap<String, IAnalyticsProcessor>();

	LoggerManager(Context context)
	{
		super(context);
	}

	@Override
	public void startLogger(boolean isDebug)
	{
		String name = GoogleAnalyticsProcessor.class.getSimpleName();
		if(!mProcessors.containsKey(name))
		{
			mProcessors.put(name, new GoogleAnalyticsProcessor(getContext()));
		}
		name = LocalAnalyticsProcessor.class.getSimpleName();
		if(isDebug && !mProcessors.containsKey(name))
			mProcessors.put(name, new LocalAnalyticsProcessor());

	}

	@Override
	public void stopLogger()
	{
		Iterator<Map.Entry<String, IAnalyticsProcessor>> it = mProcessors.entrySet().iterator();
		while(it.hasNext())
		{
			Map.Entry<String, IAnalyticsProcessor> entry = it.next();
			IAnalyticsProcessor processor = entry.getValue();
			processor.release();
			if(LocalAnalyticsProcessor.class.getSimpleName().equals(entry.getKey()))
			{
				// Removing through the iterator avoids a ConcurrentModificationException during
				// the loop; a later debug startLogger creates a fresh local processor.
				it.remove();
			}
		}
	}

	@Override
	public void trackAnalyticsScreen(String screenName)
	{
		// HashMap iteration order is unspecified, so processors receive each call in no fixed
		// order.
		Iterator<IAnalyticsProcessor> iterator = mProcessors.values().iterator();
		while(iterator.hasNext())
		{
			IAnalyticsProcessor processor = iterator.next();
			processor.trackScreen(screenName);
		}

	}

	@Override
	public void trackAnalyticsEvent(Event event)
	{
		Iterator<IAnalyticsProcessor> iterator = mProcessors.values().iterator();
		while(iterator.hasNext())
		{
			IAnalyticsProcessor processor = iterator.next();
			processor.trackEvent(event);
		}
	}

}
