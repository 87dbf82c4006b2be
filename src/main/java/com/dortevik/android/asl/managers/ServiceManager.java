package com.dortevik.android.asl.managers;

import android.content.Context;

import com.dortevik.android.asl.managers.interfaces.IManager;
import com.dortevik.android.asl.managers.storage.ModelStorageSQLite;
import com.dortevik.android.asl.managers.storage.ModelStorageSharedPrefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Single entry point to the managers: each one is created by name through the factory of the
 * configuration given to initWithAppContext, the first time it is asked for, and kept until it is
 * released.
 */
public class ServiceManager {

	/**
	 * Set of managers the service is built with.
	 */
	public enum ServiceConfig {
		/** Home account managers, built by HomeManagerFactory. */
		MOBILE
	}

	private static final ServiceManager sInstance = new ServiceManager();

	private AbsManagerFactory mFactory;
	private final HashMap<String, AbsManager> mManagers = new HashMap<String, AbsManager>();

	private ServiceManager() {
	}

	public static ServiceManager getInstance() {
		return sInstance;
	}

	/**
	 * Must run before the first getManager call; the application context outlives every manager.
	 * Managers and storages opened with an earlier context are dropped.
	 */
	public synchronized void initWithAppContext(Context context, ServiceConfig config) {
		mManagers.clear();
		ModelStorageSQLite.clearInstance();
		ModelStorageSharedPrefs.clearInstance();
		switch (config) {
			case MOBILE:
				mFactory = new HomeManagerFactory(context);
				break;
		}
	}

	/**
	 * Returns the manager kept under the name, creating it on the first request; null for a name
	 * the factory does not know. The lock is re-entrant, so a manager constructor may itself ask
	 * for other managers, and a second thread waits until the creation is over instead of creating
	 * a second instance.
	 */
	public synchronized IManager getManager(String name) {
		AbsManager manager = mManagers.get(name);
		if (manager == null) {
			manager = mFactory.createManagerByName(name);
			if (manager != null) {
				mManagers.put(name, manager);
			}
		}
		return manager;
	}

	/**
	 * Releases the manager kept under the name and drops it, so the next request creates a new
	 * one.
	 */
	public synchronized void release(String name) {
		AbsManager manager = mManagers.get(name);
		if (manager != null) {
			manager.release();
			mManagers.remove(name);
		}
	}

	/**
	 * Releases every manager, then drops them all but the notification manager: a manager's
	 * release unregisters its own observers from it, while the application's and the screens'
	 * observers stay registered there for the next login.
	 */
	public synchronized void releaseAll() {
		ArrayList<AbsManager> managers = new ArrayList<AbsManager>(mManagers.values());
		for (AbsManager manager : managers) {
			manager.release();
		}
		mManagers.keySet().retainAll(Collections.singleton("notification"));
	}
}
