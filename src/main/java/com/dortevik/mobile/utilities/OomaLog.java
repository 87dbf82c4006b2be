/*
 * Static logging entry points named by level letter that take only a message string, alongside a
 * shared tag constant and a private priority-based helper.
 */
package com.dortevik.mobile.utilities;

public class OomaLog {
    private static final String LOG_TAG = "MyOoma";

    public static void e(String msg) {
    }

    public static void w(String msg) {
    }

    public static void i(String msg) {
    }

    public static void d(String msg) {
    }

    public static void v(String msg) {
    }

    private static void log(int priority, String msg) {
    }
}
