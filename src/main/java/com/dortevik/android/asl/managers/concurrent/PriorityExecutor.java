/*
 * Runs ID-tagged tasks on a fixed pool and caps how many run at once. Tasks that arrive while
 * every slot is busy wait in a pending list that holds at most one task per ID, and the oldest is
 * started whenever a running task finishes. performTask blocks its caller on the pool's monitor
 * until the submitted task reports that it has started, so the running count is updated before the
 * next free-slot check. The other two submit methods skip this bookkeeping entirely.
 */
package com.dortevik.android.asl.managers.concurrent;

import com.dortevik.android.asl.utils.ASLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class PriorityExecutor {

	/**
	 * Reports start and finish to the enclosing executor around the error-handled run; this is
	 * what keeps the running count and the pending list moving.
	 */
	private class ExecutorTask extends ErrorHandlingTask {
        private int taskId;

        ExecutorTask(int taskId, Runnable task) {
            super(task);
            this.taskId = taskId;
        }

        int getId() {
            return taskId;
        }

        /**
         * onTaskFinished still runs when the wrapped task throws, because ErrorHandlingTask.run
         * catches every Throwable.
         */
        @Override
        public void run() {
            onTaskStarted(this);
            super.run();
            onTaskFinished(this);
        }

        @Override
        public String toString() {
            return getId() + ":" + super.toString();
        }
    }

    private final static int LOW_THREADS_COUNT = 1;
    private final static int NORMAL_THREADS_COUNT = 2;
	private final static int HIGH_THREADS_COUNT = Runtime.getRuntime().availableProcessors();

	/**
	 * Upper bound on concurrently running ID-tagged tasks; the public constructor sets it to 1.
	 */
	private int mThreadsCount;

    private final ExecutorService mExecutionQueue;

	/**
	 * Used only by performTask(Runnable); its tasks never count toward mRunningThreads or touch
	 * the pending list.
	 */
	private final ExecutorService mOldExecutionQueue;

    /**
     * Tasks waiting for a free slot, in arrival order. Guarded by its own monitor, not the pool's.
     */
    private final List<ExecutorTask> mPendingTasks;

    private volatile AtomicInteger mRunningThreads;

    public PriorityExecutor() {
        this(LOW_THREADS_COUNT);
    }

    private PriorityExecutor(int threadsCount) {
        mThreadsCount = threadsCount;
        mExecutionQueue = Executors.newFixedThreadPool(mThreadsCount);
	    mOldExecutionQueue = Executors.newSingleThreadExecutor();
        mPendingTasks = new ArrayList<>();
        mRunningThreads = new AtomicInteger();
    }

    public void performTask(int taskId, Runnable task) {
        ExecutorTask execTask = new ExecutorTask(taskId, task);

        // Holding the pool's monitor serialises the free-slot check and submission across callers.
        // wait releases the monitor until onTaskStarted calls notifyAll.
        synchronized (mExecutionQueue) {
	        boolean isAnyFreeThreads = mRunningThreads.get() < mThreadsCount;
            if (isAnyFreeThreads) {
                try {
                    ASLog.d("There is a free executor's thread. Executing a task: " + execTask);
                    mExecutionQueue.execute(execTask);
                    mExecutionQueue.wait();
                } catch (InterruptedException e) {
                    ASLog.e("An execution queue lock has been interrupted.", e);
                }
            } else {
                ASLog.d("There is no free thread to execute a task. Move this task to pending: " + execTask);
                addToPending(execTask);
            }
        }
    }

	public void performTask(Runnable task) {
		mOldExecutionQueue.execute(task);
	}

	/**
	 * Each call starts a new maximum-priority thread that this executor neither tracks nor limits.
	 */
	public void performTaskIndependently(Runnable task) {
		ASLog.d("Performing a task on the separate thread...");

		Thread independentThread = new Thread(task);
		independentThread.setPriority(Thread.MAX_PRIORITY);
		independentThread.start();
	}

	public void clearPendings() {
		synchronized (mPendingTasks) {
			if (!mPendingTasks.isEmpty()) {
				ASLog.d(this.toString() + ": There are " + mPendingTasks.size() + " pending tasks... Removing...");
				mPendingTasks.clear();
			}
		}
	}

    private void onTaskStarted(ExecutorTask task) {
        ASLog.d("Task is started: " + task);

        // A task taken from the pending list was removed from it when it was handed to the pool.
        mRunningThreads.getAndIncrement();

	    synchronized (this.mExecutionQueue) {
			mExecutionQueue.notifyAll();
		}
    }

    private void onTaskFinished(ExecutorTask task) {
        ASLog.d("Task is finished: " + task);

        mRunningThreads.getAndDecrement();

        // Trying to execute next task in queue
        ExecutorTask nextTask = getNextTaskToExecute();

        ASLog.d("Getting the next task to execute...");

        // The next pending task goes straight to the pool with no free-slot check, reusing the
        // slot this task just released.
        if (nextTask != null) {
            ASLog.d("The next task to execute is " + nextTask);
            mExecutionQueue.execute(nextTask);
        } else {
            ASLog.d("The pending list is empty. Nothing to execute.");
        }
    }

    /**
     * A pending task with the same ID is replaced in place and keeps the old task's queue
     * position. For example, with the one slot busy and pending [5:B], a new 5:C gives [5:C]; C
     * runs next and B never runs.
     */
    private void addToPending(ExecutorTask execTask) {
	    boolean isTaskReplaced = false;
		synchronized (mPendingTasks) {
			// Trying to replace existing pending task with the new one if exists
			ListIterator<ExecutorTask> pendingIterator = mPendingTasks.listIterator();
			while (pendingIterator.hasNext()) {
				ExecutorTask pendingTask = pendingIterator.next();
				if (pendingTask.getId() == execTask.getId()) {
					pendingIterator.set(execTask);
					isTaskReplaced = true;
					ASLog.d("Existing task with the same ID is found. Replacing...");
					break;
				}
			}

			if (!isTaskReplaced) {
				mPendingTasks.add(execTask);
				ASLog.d("A pending task with the same id is not found. Adding a new pending task. " + execTask);
			}

			ASLog.d(Arrays.toString(mPendingTasks.toArray()));
		}
    }

    private ExecutorTask getNextTaskToExecute() {
	    ExecutorTask nextTask = null;
	    synchronized (mPendingTasks) {
		    if (!mPendingTasks.isEmpty()) {
			    nextTask = mPendingTasks.remove(0);
		    }
	    }

	    return nextTask;
    }
}
