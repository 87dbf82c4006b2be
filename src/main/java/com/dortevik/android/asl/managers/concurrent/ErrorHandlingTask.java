/*
 * Wraps a Runnable so that any Throwable it throws is logged. The error is then rethrown inside a
 * RuntimeException from a Runnable passed to ThreadUtils.performOnUiThread, so the failure is not
 * swallowed on the worker thread.
 */
package com.dortevik.android.asl.managers.concurrent;

import com.dortevik.android.asl.utils.ASLog;
import com.dortevik.android.asl.utils.ThreadUtils;

public class ErrorHandlingTask implements Runnable {
	private Runnable mDecoratedRunnable;

	public ErrorHandlingTask(Runnable task) {
		mDecoratedRunnable = task;
	}

	@Override
	public void run() {
		try {
			mDecoratedRunnable.run();
		} catch (final Throwable e) {
			ASLog.e("Error has been occurred during task execution. ", e);
			ThreadUtils.performOnUiThread(new Runnable() {
				@Override
				public void run() {
					throw new RuntimeException(e);
				}
			});
		}
	}
}
