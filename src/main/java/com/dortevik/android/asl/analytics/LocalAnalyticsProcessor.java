/*
 * Counts screen views and events in memory and writes the totals as JSON to a file in external
 * storage. Counting runs on the caller's thread under the object lock. All file work runs on one
 * single-thread executor, where each task first checks that storage is mounted and holds an
 * exclusive file lock while it runs. Construction queues a reset of the file to just the version
 * node, and release queues a snapshot that replaces the file's contents. The maps are never
 * cleared, so each release writes running totals since construction.
 */
package com.dortevik.android.asl.analytics;

import android.os.Environment;
import android.text.TextUtils;

import com.dortevik.android.asl.utils.ASLog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalAnalyticsProcessor implements IAnalyticsProcessor {

	private static final String LOG_TAG = "Analytics";
	private static final String SESSION_FILE_NAME = "analytics_home.txt";
	private static final int DEV_ANALYTICS_VERSION = 1;
	
	/**
	 * A single worker thread, so queued file tasks run one at a time in submission order.
	 */
	private final ExecutorService mSessionQueue = Executors.newSingleThreadExecutor();
	
	/**
	 * Counting relies on Event's field-based equals and hashCode; two separately built events with
	 * the same fields share one counter. These maps are updated on the caller's thread and read on
	 * the worker thread, both under this processor's lock.
	 */
	private Map<Event, Integer> mEvents = new HashMap<Event, Integer>();
	private Map<String, Integer> mScreens = new HashMap<String, Integer>();

	public LocalAnalyticsProcessor() {
		mSessionQueue.execute(new Runnable() {
			@Override
			public void run() {
				createNewSessionFile();
			}
		});
	}
	
	@Override
	public synchronized void trackScreen(String name) {
		Integer qty = mScreens.get(name);
		// The first sighting starts at 1, and each later one adds 1 to the stored count.
		qty = (qty == null) ? 1 : qty + 1;
		mScreens.put(name, qty);
	}

	@Override
	public synchronized void trackEvent(Event event) {
		Integer qty = mEvents.get(event);
		qty = (qty == null) ? 1 : qty + 1;
		mEvents.put(event, qty);
	}

	@Override
	public void release() {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				// The snapshot is built when the task runs on the worker, not when release is
				// called, so hits tracked in between are included.
				saveDataToSessionFile(getAnalyticsDataAsJSON());
			}
		};
		mSessionQueue.execute(task);
	}
	
	private void createNewSessionFile() {
		executeSessionFileTask(new SessionTask() {
			@Override
			public void execute(File sessionFile) throws IOException {
				if (sessionFile.exists()) {
					sessionFile.delete();
				}
				// Deleting and then creating leaves an empty file. The version-only write below is
				// queued as a separate task, so it runs after this task has released its lock.
				sessionFile.createNewFile();
				//cleanup and save general information only
				saveDataToSessionFile(getAnalyticsVersionAsJSON());
			}
		});
	}
	
	private void saveDataToSessionFile(final JSONObject analyticsData) {
		executeSessionFileTask(new SessionTask() {
			@Override
			@edu.umd.cs.findbugs.annotations.SuppressWarnings("DM_DEFAULT_ENCODING")
			public void execute(File sessionFile) throws IOException {
				FileWriter fileWriter = null;
				try {
					// A FileWriter without an append flag truncates the file, so each save
					// replaces the whole contents. toString(1) indents nested JSON by one space.
					fileWriter = new FileWriter(sessionFile);
					fileWriter.append(analyticsData.toString(1));
				} catch (JSONException e) {
					ASLog.e("Error during formating output JSON: " + e.getMessage());
				} finally {
					// Flush and close only if the writer was opened; a JSON formatting failure
					// still reaches this cleanup.
					if (fileWriter != null) {
						fileWriter.flush();
						fileWriter.close();
					}
				}
			}
		});
	}
	
	private boolean isExternalStorageWritable() {
		boolean result = false;
		String state = Environment.getExternalStorageState();
		// Only the mounted state counts as writable. Any other state logs a warning, and the task
		// is skipped without a retry.
		if(Environment.MEDIA_MOUNTED.equals(state)) {
			result = true;
		} else {
			ASLog.w("SD card is not mounted. Analytics data will not be wrote down!");
		}
		return result;
	}
	
	private void executeSessionFileTask(final SessionTask sessionTask) {
		Runnable task = new Runnable() {
			
			@Override
			public void run() {
				if(isExternalStorageWritable()) {
					File sessionFile = new File(Environment.getExternalStorageDirectory(), SESSION_FILE_NAME);
					RandomAccessFile raf = null;
					FileChannel channel = null;
					FileLock fileLock = null;
					try {
						// Mode rw creates the file if it is missing, so a lock can be taken before
						// the task touches the file.
						raf = new RandomAccessFile(sessionFile, "rw");
						channel = raf.getChannel();
						// Blocks until an exclusive lock on the whole file is granted, which keeps
						// other lockers of this file out while the task runs.
						fileLock = channel.lock();
						sessionTask.execute(sessionFile);
					} catch (IOException e) {
						ASLog.e("Error occured during session file task: " + e.getMessage());
		            } finally {
			            try {
				            // The lock is released before the channel closes, and an IO failure
				            // here is only logged.
				            if(fileLock != null) {
					            fileLock.release();
				            }
				            if (channel != null) {
						        channel.close();
			                }
			            }  catch (IOException e) {
				            ASLog.e("Cannot release the analytics session file: " + e.getMessage());
		                }
		            }
				}
			}
		};
		mSessionQueue.execute(task);
	}
	
	/**
	 * Synchronized with the tracking methods, so the maps cannot change while they are being
	 * iterated.
	 */
	private synchronized JSONObject getAnalyticsDataAsJSON() {
		JSONObject analyticsData = getAnalyticsVersionAsJSON();
		try {
			JSONArray eventsArray = new JSONArray();
			for(Map.Entry<Event, Integer> eventEntry : mEvents.entrySet()) {
				eventsArray.put(getEventJSONFromEntry(eventEntry));
			}
			JSONArray screensArray = new JSONArray();
			for(Map.Entry<String, Integer> screenEntry : mScreens.entrySet()) {
				screensArray.put(getScreenJSONFromEntry(screenEntry));
			}
			// A snapshot holds analytics_version 1, an events array of objects such as category
			// Hold with qty 2, and a screens array of name and qty pairs.
			analyticsData.put("events", eventsArray);
			analyticsData.put("screens", screensArray);
		} catch(JSONException e) {
			ASLog.e("Cannot create analytics JSON representation.");
		}
		return analyticsData;
	}
	
	private JSONObject getAnalyticsVersionAsJSON() {
		JSONObject analyticsVersion = new JSONObject();
		try {
			analyticsVersion.put("analytics_version", DEV_ANALYTICS_VERSION);
		} catch (JSONException e) {
			ASLog.e("Cannot create analytics version node: " + e.getMessage());
		}
		return analyticsVersion;
	}
	
	private JSONObject getEventJSONFromEntry(Map.Entry<Event, Integer> eventEntry) throws JSONException {
		Event event = eventEntry.getKey();
		Integer qty = eventEntry.getValue();
		JSONObject eventObject = new JSONObject();
		String category = event.getCategory();
		// Empty fields are left out of the event object. The value stays a string here, unlike the
		// numeric value the Google Analytics processor sends.
		if(!TextUtils.isEmpty(category)) {
			eventObject.put("category", category);
		}
		String action = event.getAction();
		if(!TextUtils.isEmpty(action)) {
			eventObject.put("action", event.getAction());
		}
		String label = event.getLabel();
		if(!TextUtils.isEmpty(label)) {
			eventObject.put("label", event.getLabel());
		}
		String value = event.getValue();
		if(!TextUtils.isEmpty(value)) {
			eventObject.put("value", event.getValue());
		}
		eventObject.put("qty", qty);
		return eventObject;
	}
	
	private JSONObject getScreenJSONFromEntry(Map.Entry<String, Integer> screenEntry) throws JSONException {
		String screen = screenEntry.getKey();
		Integer qty = screenEntry.getValue();
		JSONObject screenObject = new JSONObject();
		screenObject.put("name", screen);
		screenObject.put("qty", qty);
		return screenObject;
	}
	
	/**
	 * Work done on the session file while the executor task holds the lock. IO failures pass up to
	 * that task, which logs them.
	 */
	private interface SessionTask {
		void execute(File sessionFile) throws IOException;
	}
}
