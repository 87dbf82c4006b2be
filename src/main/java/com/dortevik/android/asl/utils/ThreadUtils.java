package com.dortevik.android.asl.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Utility class that contains helper methods related to system threading.
 */
public class ThreadUtils {

    /**
     * Bound to the main looper, so every posted task runs on the UI thread.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    /**
     * Executes given task on UI thread
     * Task will be executed in current thread, if current thread is UI thread
     * task will be posted in UI thread queue otherwise
     * @param task
     */
    public static void performOnUiThread(Runnable task) {
        // Tasks run inline on the main thread, so they execute before this method returns. From
        // other threads they are queued and run later.
        if(Thread.currentThread().getId() != Looper.getMainLooper().getThread().getId()) {
            sHandler.post(task);
        } else {
            task.run();
        }
    }

}
