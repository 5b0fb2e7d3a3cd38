/*
 * Holds thread settings (name, priority, daemon flag, group) in a Runnable and builds a new Thread
 * from them on each start(). Setters store the value and also apply it to the current thread if
 * there is one. Getters read the live thread after start and the stored value before it.
 * Subclasses supply run().
 */
package com.sollavik.focus.common.task;

/**
 * A Runnable that mirrors the standard Thread methods, such as <b>setName()</b>, etc.,
 * and creates its own Thread when started.
 */
public abstract class TaskThread implements Runnable {
	
	protected String name;
	/**
	 * Stays null until start(), and each start() replaces it, so every delegating method checks
	 * for null first.
	 */
	protected Thread ourThread = null;
	/**
	 * Both initializers run on the thread that constructs the task, so the default priority is the
	 * creator's.
	 */
	protected Thread parentThread = Thread.currentThread();
	protected ThreadGroup ourThreadGroup;
	protected int ourPriority = Thread.currentThread().getPriority();
	protected boolean daemonFlag = false;

	public void setName(String newName) {
		name = newName;
		if (ourThread != null) {
			try {
				ourThread.setName(newName);
			} catch (NullPointerException npe) {
			}
		}
	}

	public String getName() {
		return name;
	}

	public void setPriority(int newPriority) {
		// Uses the same 1 to 10 range as Thread.setPriority, rejecting bad values before anything
		// is stored.
		if ((newPriority < Thread.MIN_PRIORITY) || (newPriority > Thread.MAX_PRIORITY))
			throw new IllegalArgumentException();
		ourPriority = newPriority;
		if (ourThread != null) {
			try {
				ourThread.setPriority(newPriority);
			} catch (NullPointerException npe) {
			}
		}
	}

	public int getPriority() {
		if (ourThread == null) {
			return ourPriority;
		}
		try {
			return ourThread.getPriority();
		} catch (NullPointerException e) {
			return -1;
		}
	}

	public void setDaemon(boolean daemonFlag) {
		this.daemonFlag = daemonFlag;
		if (ourThread != null) {
			try {
				ourThread.setDaemon(daemonFlag);
			} catch (NullPointerException npe) {
			}
		}
	}

	public boolean isDaemon() {
		if (ourThread == null) {
			return daemonFlag;
		}
		try {
			return ourThread.isDaemon();
		} catch (NullPointerException npe) {
			return false;
		}
	}

	/**
	 * False before the first start() and once the latest thread ends; the dispatcher counts
	 * running tasks with this.
	 */
	public final boolean isAlive() {
		if (ourThread == null) {
			return false;
		}
		try {
			return ourThread.isAlive();
		} catch (NullPointerException npe) {
			return false;
		}
	}

	public void interrupt() {
		if (ourThread != null) {
			try {
				ourThread.interrupt();
			} catch (NullPointerException npe) {
			}
		}
	}

	public boolean isInterrupted() {
		if (ourThread == null) {
			return false;
		}
		try {
			return ourThread.isInterrupted();
		} catch (NullPointerException npe) {
			return false;
		}
	}

	public final void join() throws InterruptedException {
		if (ourThread != null) {
			try {
				ourThread.join();
			} catch (NullPointerException e) {
			}
		}
	}

	public final void join(long millis) throws InterruptedException {
		if (ourThread != null) {
			try {
				ourThread.join(millis);
			} catch (NullPointerException e) {
			}
		}
	}

	public void checkAccess() {
		if (ourThread != null) {
			try {
				ourThread.checkAccess();
			} catch (NullPointerException npe) {
			}
		}

		// Also checks access to the constructing thread, not only the task's own thread.
		if (parentThread != null) {
			try {
				parentThread.checkAccess();
			} catch (NullPointerException npe) {
			}
		}
	}

	public TaskThread() {
		// Get our current thread grouping.
		ourThreadGroup = Thread.currentThread().getThreadGroup();
	}

	public TaskThread(ThreadGroup tg) {
		// A null group falls back to the caller's group, as the no-argument constructor does.
		if (tg == null) {
			ourThreadGroup = Thread.currentThread().getThreadGroup();
		} else {
			ourThreadGroup = tg;
		}
	}

	public TaskThread(String name) {
		this();
		this.name = name;
	}

	public TaskThread(ThreadGroup tg, String name) {
		this(tg);
		this.name = name;
	}

	public void start() {
		// Settings made before start() take effect here; a second call makes a new thread, and the
		// older one is no longer reachable through this object.
		ourThread = new Thread(ourThreadGroup, this, name);
		ourThread.setPriority(ourPriority);
		ourThread.setDaemon(daemonFlag);
		ourThread.start();
	}

	public abstract void run();

	public void sleep(long millis) throws InterruptedException {
		// Pauses whichever thread calls it, not necessarily ourThread.
		Thread.sleep(millis);
	}

	public void yield() {
		Thread.yield();
	}

	public void enumerate(Thread tarray[]) {
		// Covers the whole thread group, not just this task.
		ourThreadGroup.enumerate(tarray);
	}

	public int activeCount() {
		return ourThreadGroup.activeCount();
	}
}
