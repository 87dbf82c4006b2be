/*
 * Static logging entry points, one per level, each taking a message; the error level also has a
 * form taking a cause.
 */
package com.dortevik.android.asl.utils;

public class ASLog {

    private static final String LOG_TAG = "ASL";

    public static void e(String msg) {
    }

    public static void e(String msg, Throwable causeException) {
    }

    public static void w(String msg) {
    }

    public static void i(String msg) {
    }

    public static void d(String msg) {
    }

    public static void v(String msg) {
    }

    private static void log(int priority, String msg, Throwable causeException) {
    }
}
