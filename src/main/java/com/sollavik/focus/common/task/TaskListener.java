package com.sollavik.focus.common.task;

/**
 * This interface describes methods which all task listeners must implement.
 */
public interface TaskListener {
	
	/**
	 * Completion callback, passed the finished task.
	 */
	public void taskComplete(AsynchronousTask task);
	public void taskUpdate(AsynchronousTask task);
	
}
