/*
 * Stand-in for net.hockeyapp.android.UpdateManager of the crash-report and update library, which
 * cannot be had here. It checks nothing remote.
 */
package net.hockeyapp.android;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Keeps the registering activity (weakly) and app identifier until unregister; no update check is
 * made.
 */
public class UpdateManager {

    private static WeakReference<Activity> sActivity;
    private static String sAppIdentifier;

    public static synchronized void register(Activity activity, String appIdentifier) {
        sActivity = new WeakReference<>(activity);
        sAppIdentifier = appIdentifier;
    }

    public static synchronized void unregister() {
        sActivity = null;
        sAppIdentifier = null;
    }
}
