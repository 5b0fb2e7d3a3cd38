package com.sollavik.focus.common.task;

import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;

/**
 * The AsynchronousTask class is the basis of most of our background threads.
 * It contains provisions for monitoring the thread, timeout, etc.
 *
 */
public abstract class AsynchronousTask extends TaskThread {

	/**
	 * Use these to indicate task status.
	 */
	public static final int STATUS_PENDING = 0;
	/**
	 * LAUNCHING means started by the dispatcher but not yet IN_PROGRESS; the dispatcher counts it
	 * as active and never times it out.
	 */
	public static final int STATUS_LAUNCHING = 1;
	public static final int STATUS_IN_PROGRESS = 2;
	public static final int STATUS_DONE = 3;
	public static final int STATUS_FAILED = 4;
	public static final int STATUS_TIMEOUT = 5;
	public static final int STATUS_ABORTED = 6;

	protected TaskListener taskListener;

	protected long creationTime;
	protected long dispatchTime;
	protected int status;
	protected String statusMessage;
	protected int taskID;
	protected int retryNumber;
	protected int maxRetries;
	protected int maxActiveCount;
	protected int timeout;
	protected String poolName;
	protected double percentComplete = 0;

	/**
	 * Constructor
	 */
	protected AsynchronousTask() {
		setName("AsynchronousTask");
		taskListener = null;
		setDaemon(true);
		creationTime = System.currentTimeMillis();
	}

	/**
	 * Constructor
	 * @param tl the task listener
	 */
	protected AsynchronousTask(TaskListener tl) {
		setName("AsynchronousTask");
		taskListener = tl;
		setDaemon(true);
		creationTime = System.currentTimeMillis();
	}

	public long getDispatchTime() {
		return dispatchTime;
	}

	public synchronized int getStatus() {
		return status;
	}

	public synchronized void setStatus(int s) {
		status = s;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public int getTaskID() {
		return taskID;
	}

	/**
	 * Keeps track of how many times this task has been retried.
	 */
	public synchronized int getRetryNumber() {
		return retryNumber;

	}

	public int getMaxRetries() {
		return maxRetries;
	}

	public int getMaxActiveCount() {
		return maxActiveCount;
	}

	/**
	 * getPoolName returns the string which will be used to determine which taskPool this task gets placed into.
	 */
	public String getPoolName() {
		return poolName;
	}

	/**
	 * The timeout in milliseconds.  Positive number = retry after that number of milliseconds,
	 * negative number = give up without retry after its absolute value, 0 = no timeout.
	 */
	public int getTimeout() {
		return timeout;
	}

	/**
	 * Change the timeout.  <b>Positive number = retry after that number of milliseconds,
	 * negative number = give up without retry after its absolute value, 0 = no timeout.</b>
	 * @param t the timeout in milliseconds
	 */
	public void setTimeout(int t) {
		timeout = t;
	}

	/**
	 * Determines whether this task has timed out.
	 */
	public boolean hasTimedOut() {
		// A task never dispatched (dispatchTime 0) or with timeout 0 never times out. The sign of
		// the timeout is ignored, e.g. -5000 times out after 5000 ms.
		if (dispatchTime == 0 || timeout == 0) {
			return false;
		}
		long etime = System.currentTimeMillis() - dispatchTime;
		if (etime > Math.abs(timeout)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Get percentage complete value for this task.
	 */
	public double getPercentComplete() {
		return percentComplete;
	}

	/**
	 * Set the percentage complete value for this task.
	 * @param d the percentage complete
	 */
	public void setPercentComplete(double d) {
		percentComplete = d;
	}

	/**
	 * Retry this task.
	 */
	public void retry() {
		++retryNumber;
		// Runs the task again through start(), so ourThread refers to the new thread and
		// isAlive() and interrupt() act on that one.
		start();
	}

	/**
	 * Interrupts this task and waits up to the absolute timeout for its thread to end.
	 */
	public void stopNicely() {
		Logger.log(Level.FINER, "Task with name: " + getName() + " being asked to stopNicely()."); //$NON-NLS-1$
		this.interrupt();
		long stime = System.currentTimeMillis();
		// Waits at most |timeout| ms; with timeout 0 it returns at once without waiting for the
		// thread.
		while (isAlive() && elapsedTime(stime) < Math.abs(timeout)) {
			try {
				sleep(10);
			} catch (InterruptedException ie) {
				Logger.log(Level.FINER, ie.getMessage(), ie);
			}
		}
		Logger.log(Level.FINER, "Task with name: " + getName() + " has completed stopNicely() call."); //$NON-NLS-1$
	}

	/**
	 * Compute the elapsed time between the time given and now.
	 */
	private long elapsedTime(long start) {
		long elapsedMillisecs = System.currentTimeMillis() - start;
		return elapsedMillisecs;
	}

	protected void initBeforeRun() {
		dispatchTime = System.currentTimeMillis();
		// Writes status directly, bypassing the synchronized setter.
		status = STATUS_IN_PROGRESS;
	}

	/**
	 * sets dispatchTime to now.
	 */
	public void updateDispatchTime() {
		dispatchTime = System.currentTimeMillis();
	}

	/**
	 * Determines whether this task has reached a final state which should prevent it from continuing.
	 */
	public synchronized boolean isFinalStatus() {
		return isFinalStatus(status);
	}

	/**
	 * Determines whether the given status is a final state which should prevent a task from continuing.
	 * @param status the status to check
	 */
	public static boolean isFinalStatus(int status) {
		// IN_PROGRESS, LAUNCHING and PENDING are the only non-final states.
		if (status == STATUS_ABORTED || status == STATUS_DONE || status == STATUS_FAILED || status == STATUS_TIMEOUT) {
			return true;
		} else {
			return false;
		}
	}

}
