/*
 * Stand-in for the SIP service layer: its logger.
 */
package com.dortevik.mobile.sip.utils;

/**
 * Logging for the SIP classes, written to the Android log.
 */
public class Log {

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }
}
