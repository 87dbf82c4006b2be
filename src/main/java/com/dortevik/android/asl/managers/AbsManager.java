package com.dortevik.android.asl.managers;

import android.content.Context;

import com.dortevik.android.asl.managers.concurrent.PriorityExecutor;
import com.dortevik.android.asl.managers.interfaces.IManager;

/**
 * Base class for managers, holding the context and a shared task executor
 * 
 */
abstract class AbsManager implements IManager {
	/**
	 * Never null: the constructor rejects a null context before storing it.
	 */
	private Context mContext;
	private PriorityExecutor mExecutor;

	public AbsManager(Context context) {
		if (context == null)
			throw new IllegalArgumentException("Passed context should not be null!");
		this.mContext = context;
		// Each manager gets its own executor instance, so release() clears only this manager's
		// pending tasks.
		this.mExecutor = new PriorityExecutor();
	}
	
	protected Context getContext() {
		return mContext;
	}
	
	/**
	 * Handle runnable task with the given id, like {@link #performTaskAsync(Runnable)}
	 * 
	 * @param taskId
	 *            - id of the task
	 * @param task
	 *            - instance of {@link Runnable}
	 */
	protected void performTaskAsync(int taskId, Runnable task) {
		// The id goes to the executor with the task; the meaning of the id is decided by
		// PriorityExecutor.
		mExecutor.performTask(taskId, task);
	}

	/**
	 * Enqueue and handle runnable task by executor. Gives managers
	 * a shared way to perform tasks. See also {@link #performTaskIndependently}
	 * 
	 * @param task
	 *            - instance of {@link Runnable}
	 */
	protected void performTaskAsync(Runnable task) {
		mExecutor.performTask(task);
	}

	/**
	 * Enqueue and handle runnable task by executor.
	 * This task is performed independently of the other tasks.
	 * 
	 * @param task
	 *            - instance of {@link Runnable}
	 */
	protected void performTaskIndependently(Runnable task) {
		mExecutor.performTaskIndependently(task);		
	}

	/**
	 * Clear enqueued tasks before release manager
	 * 
	 */
	 void release() {
		mExecutor.clearPendings();		
	}

}
