/*
 * Stand-in for com.google.android.exoplayer.util.Util of the r1 media player library, which cannot
 * be had here; it holds only the member the app calls.
 */
package com.google.android.exoplayer.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Helpers for building the player's network requests.
 */
public final class Util {

    private Util() {
    }

    /**
     * Returns a user agent of the form "name/versionName (Linux;Android release)", with the
     * app's version name, or "?" when the package cannot be looked up.
     */
    public static String getUserAgent(Context context, String applicationName) {
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "?";
        }
        return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE + ")";
    }
}
