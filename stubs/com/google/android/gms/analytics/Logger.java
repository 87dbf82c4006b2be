/*
 * Stand-in for com.google.android.gms.analytics.Logger of the Play services analytics library,
 * whose implementation is not served on Maven Central; it holds only the member the app calls and
 * the one its Tracker uses.
 */
package com.google.android.gms.analytics;

import android.util.Log;

/**
 * Log level of the analytics stand-in: 0 verbose, 1 info, 2 warning, 3 error. Kept hits are
 * logged only at the verbose level.
 */
public class Logger {

    private static final String TAG = "Analytics";
    private static final int VERBOSE = 0;
    private static final int WARNING = 2;

    private volatile int mLogLevel = WARNING;

    public void setLogLevel(int level) {
        mLogLevel = level;
    }

    void verbose(String message) {
        if (mLogLevel <= VERBOSE) {
            Log.v(TAG, message);
        }
    }
}
