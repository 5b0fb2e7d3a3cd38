package com.sollavik.focus.common.task;

import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class is a singleton and will hold all the active <b>AsynchronousTask</b> objects in the system.
 * It runs in it's own thread and monitors the tasks, dispatches new ones, and in general manages them.
 */
public class AsynchronousDispatcher extends Thread {

	/**
	 * Created lazily by getInstance(); the constructor starts the dispatcher thread, so the first
	 * call also begins dispatching.
	 */
	private static AsynchronousDispatcher instance;

	/*
	 * Task pools by pool name. Each TaskPool is a hashmap of AsynchronousTask instances that also tracks idle time (the time since its last put or remove).
	 */
	private Map<String, TaskPool> taskPools = null;

	protected AsynchronousDispatcher() {
		setName("AsynchronousDispatcher");
		// Daemon so the endlessly looping dispatcher never keeps the JVM alive on its own.
		setDaemon(true);
		start();
	}

	/**
	 * Synchronized on the class so two first callers cannot each construct and start a dispatcher
	 * thread.
	 */
	public synchronized static AsynchronousDispatcher getInstance() {
		if (instance == null) {
			instance = new AsynchronousDispatcher();
		}
		return instance;
	}

	/**
	 * Submit an asynchronous task to be run by the AsynchronousDispatcher.
	 * Control is returned immediately to the calling procedure.
	 * @param task an AsynchronousTask
	 */
	public void submit(AsynchronousTask task) {
		submit(task, false);
	}

	/**
	 * Submit an asynchronous task to be run by the AsynchronousDispatcher.
	 * <b>wait = true</b> indicates that the caller wishes to block while the task is still pending.
	 * @param task an AsynchronousTask
	 * @param wait <b>true</b> to block while the task is pending.
	 */
	public void submit(AsynchronousTask task, boolean wait) {
		addTask(task);
		if (wait) {
			// Returns once the task leaves PENDING or is removed from its pool; it does not wait
			// for the task to finish. An interrupt during the sleep is swallowed and polling
			// continues.
			while (isRunning(task)) {
				if (task.getStatus() == AsynchronousTask.STATUS_PENDING) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException ie) {
					}
				} else {
					break;
				}
			}
		}
	}

	private synchronized Map<String, TaskPool> getTaskPools() {
		if (taskPools == null) {
			// The map is synchronized for single calls only; run() also locks it while iterating
			// its key set, which a bare iteration requires.
			taskPools = Collections.synchronizedMap(new HashMap<String, TaskPool>());
		}
		return taskPools;
	}

	private void addTask(AsynchronousTask task) {
		String poolName = task.getPoolName();
		// The map lock is held across this check and the later put or add, so another submit or
		// the idle pool removal in run() cannot come between them.
		synchronized (getTaskPools()) {
			if (getTaskPools().get(poolName) == null) {
				Logger.log(Level.FINER, "Constructing TaskPool for pool name: " + poolName); //$NON-NLS-1$
				TaskPool poolTasks = new TaskPool(poolName);
				poolTasks.putTask(task.getTaskID(), task);
				getTaskPools().put(poolName, poolTasks);
			} else {
				TaskPool poolTasks = getTaskPools().get(poolName);
				synchronized (poolTasks) {
					Integer tid = task.getTaskID();
					// A task whose ID is already in the pool is ignored, so resubmitting it does not
					// start a second copy.
					if (poolTasks.get(tid) == null) {
						Logger.log(Level.FINER, "For taskPool with ID: " + poolName + ", adding task with ID: " + task.getTaskID()); //$NON-NLS-1$
						poolTasks.putTask(tid, task);
					} else {
						Logger.log(Level.FINEST, "Already processing " + poolName + " task " + tid + ".");
					}
				}
			}
		}
	}

	/**
	 * Whether the given task is still held in its task pool.
	 */
	public boolean isRunning(AsynchronousTask task) {
		return hasTask(task.getPoolName(), task.getTaskID());
	}

	/**
	 * Whether the named pool holds a task with the given ID.
	 */
	public boolean hasTask(String poolName, int taskID) {
		if (getTaskPools().containsKey(poolName)) {
			return getTaskPools().get(poolName).containsKey(taskID);
		} else {
			return false;
		}
	}

	/**
	 * Returns the task with the given ID from the named pool, or null if there is none.
	 */
	public AsynchronousTask getTask(String poolName, int taskID) {
		AsynchronousTask task = null;
		if (getTaskPools().containsKey(poolName)) {
			task = getTaskPools().get(poolName).get(taskID);
		}
		return task;
	}

	/**
	 * Overrides the run method of the <b>Thread</b> class.  Manages all the tasks until interrupted; other exceptions are logged and managing continues.
	 */
	public void run() {
		AsynchronousTask task;
		String poolName;
		while (true) try {
			// Main dispatcher loop.
			while (true) {
				// Holding the map lock for a whole pass blocks addTask's get and put calls until
				// the pass ends.
				synchronized (getTaskPools()) {
					Iterator<String> itr = getTaskPools().keySet().iterator();
					while (itr != null && itr.hasNext()) {
						poolName = itr.next();
						TaskPool poolTasks = getTaskPools().get(poolName);
						if (poolTasks != null) {
							synchronized (poolTasks) {
								int activeTaskCount = 0;
								// Iteration order follows HashMap hashing, not submission order,
								// so pending tasks are not started first-in first-out.
								for (Iterator<AsynchronousTask> iterator = poolTasks.values().iterator(); iterator.hasNext();) {
									task = iterator.next();
									int taskStatus = task.getStatus();
									if (taskStatus == AsynchronousTask.STATUS_DONE) {
										task.stopNicely();
										Logger.log(Level.FINER, "task with ID: " + task.getTaskID() + " in pool: " + poolName + " is DONE.  Task is being removed from pool.  Pool size before removal: " + poolTasks.size()); //$NON-NLS-1$
										iterator.remove();
										Logger.log(Level.FINER, task.getClass().getName() + " task " + task.getTaskID() + " completed successfully.");
									} else if (taskStatus == AsynchronousTask.STATUS_PENDING) {
										// Only launch new threads if we're under our count limit
										if (countAlive(poolTasks) < task.getMaxActiveCount()) {
											Logger.log(Level.FINER, "task with ID: " + task.getTaskID() + " in pool: " + poolName + " is being started.  Pool size: " + poolTasks.size()); //$NON-NLS-1$
											task.updateDispatchTime();
											// Set to LAUNCHING before start() so the next pass
											// counts the task as active instead of starting it
											// again.
											task.setStatus(AsynchronousTask.STATUS_LAUNCHING);
											task.start();
											// A pending task counts toward the cap only when it
											// is started here.
											++activeTaskCount;
										}
									} else if (taskStatus == AsynchronousTask.STATUS_LAUNCHING) {
										++activeTaskCount;
									} else {
										// Give task the opportunity to stop and retry if it has timed out or abort if retries expired.
										Logger.log(Level.FINEST, "Checking task " + task.getTaskID() + " for possible timeout; current status is: " + task.getStatus());
										// Measured from the last dispatch; initBeforeRun() and
										// updateDispatchTime() both reset it, so each retry gets a
										// full timeout.
										long elapsedTime = System.currentTimeMillis() - task.getDispatchTime();
										if (taskStatus == AsynchronousTask.STATUS_ABORTED) {
											// No retry - task aborted!
											Logger.log(Level.FINE, "Giving up on " + task.getClass().getName() + " task " + task.getTaskID() + " because the task has been ABORTED.");
											iterator.remove();
											++activeTaskCount;
										} else if (taskStatus == AsynchronousTask.STATUS_FAILED) {
											/*
											 * Task failed.  It is retried only if task.getTimeout() is positive and
											 * getRetryNumber() is below getMaxRetries() or is -1 (retry for ever).
											 */
											if (task.getTimeout() > 0) {
												task.stopNicely();
												// A retry count of -1 means retry forever; otherwise
												// retries stop once retryNumber reaches maxRetries,
												// e.g. maxRetries 3 allows retries numbered 1 to 3.
												if (task.getRetryNumber() < task.getMaxRetries() || task.getRetryNumber() == -1) {
													task.retry();
													Logger.log(Level.FINE, "Retrying " + task.getClass().getName() + " task " + task.getTaskID() + ".");
												} else {
													iterator.remove();
													Logger.log(Level.FINE, "Giving up on " + task.getClass().getName() + " task " + task.getTaskID() + " because the task FAILED(1).");
												}
											} else {
												iterator.remove();
												Logger.log(Level.FINE, "Giving up on " + task.getClass().getName() + " task " + task.getTaskID() + " because the task FAILED(2).");
											}
											++activeTaskCount;
										} else if (elapsedTime > task.getTimeout() && task.getTimeout() > 0) {
											task.stopNicely();
											/*
											 * A task timeout is ONLY treated as a failure after all retries are exhausted.
											 */
											if (task.getRetryNumber() < task.getMaxRetries() || task.getRetryNumber() == -1) {
												task.retry();
												Logger.log(Level.FINE, "Retrying " + task.getClass().getName() + " task " + task.getTaskID() + ".");
											} else {
												iterator.remove();
												// Status is set after removal, so isRunning() is
												// already false when a waiting caller could see
												// TIMEOUT.
												task.setStatus(AsynchronousTask.STATUS_TIMEOUT);
												Logger.log(Level.FINE, "Giving up on " + task.getClass().getName() + " task " + task.getTaskID() + " because the task TIMED-OUT(1).");
											}
										} else if (elapsedTime > Math.abs(task.getTimeout()) && task.getTimeout() < 0) {
											// The timeout has expired and we shall NOT RETRY...
											iterator.remove();
											task.setStatus(AsynchronousTask.STATUS_TIMEOUT);
											Logger.log(Level.FINE, "Giving up on " + task.getClass().getName() + " task " + task.getTaskID() + " because the task TIMED-OUT(2).");
										}
									}
									// Ends the scan of this pool early once the active count
									// reaches the limit; remaining tasks wait for a later pass.
									if (activeTaskCount >= task.getMaxActiveCount()) {
										break;
									}
								}
							}
						} else {
							Logger.log(Level.FINER, "AsynchronousDispatcher skipping null taskPool with ID: " + poolName);
						}
						if (poolTasks == null) {
							Logger.log(Level.FINER, "Task pool with ID: " + poolName + " is null.");
							Logger.log(Level.FINER, "Removing taskPool with ID: " + poolName);
							itr.remove();
						} else if (poolTasks.isEmpty() && poolTasks.idleTime() > 1000 * 15) {
							Logger.log(Level.FINER, "Task pool with ID: " + poolName + " is empty.");
							Logger.log(Level.FINER, "Removing taskPool with ID: " + poolName);
							itr.remove();
						}
					}
				}
				// Pauses 10 ms between passes; an interrupt ends the dispatcher for good, while any
				// other exception is logged and dispatching goes on.
				sleep(10);
			}
		} catch (InterruptedException ie) {
			Logger.log(Level.FINER, ie.getMessage(), ie);
			return;
		} catch (Exception e) {
			Logger.log(Level.SEVERE, "AsynchronousDispatcher caught exception: " + e.getMessage());
		}
	}

	/**
	 * Loop through the task pool and determine how many tasks are ALIVE.
	 * @param taskPool the pool to examine
	 * @return the number of alive tasks
	 */
	private int countAlive(Map<Integer, AsynchronousTask> taskPool) {
		// Copies the pool before counting; the caller already holds the pool lock.
		Map<Integer, AsynchronousTask> cpy = new HashMap<Integer, AsynchronousTask>(taskPool);
		int count = 0;
		for (Iterator<Integer> i = cpy.keySet().iterator(); i.hasNext();) {
			Integer key = i.next();
			AsynchronousTask thud = cpy.get(key);
			if (thud.isAlive()) {
				++count;
			}
		}
		return count;
	}

	/* 
	 * TaskPool is a HashMap of AsynchronousTask instances. It adds tracking of idle time (the time since its last put or remove).
	 */
	class TaskPool extends HashMap<Integer, AsynchronousTask> {
		private static final long serialVersionUID = 1L;
		String name = null;
		long lastAccessTime = 0;

		public TaskPool(String pool) {
			super();
			this.name = pool;
		}

		/**
		 * Every put or remove refreshes lastAccessTime, which drives the idle removal in run().
		 */
		public AsynchronousTask putTask(Integer key, AsynchronousTask task) {
			AsynchronousTask result = super.put(key, task);
			touch();
			return result;
		}

		public AsynchronousTask removeTask(Object key) {
			AsynchronousTask result = super.remove(key);
			touch();
			return result;
		}

		public void touch() {
			lastAccessTime = System.currentTimeMillis();
		}

		public long idleTime() {
			return System.currentTimeMillis() - lastAccessTime;
		}

		@Override
		public AsynchronousTask remove(Object key) {
			return removeTask(key);
		}
		
		@Override
		public AsynchronousTask put(Integer key, AsynchronousTask task) {
			return putTask(key, task);
		}

	}
}
