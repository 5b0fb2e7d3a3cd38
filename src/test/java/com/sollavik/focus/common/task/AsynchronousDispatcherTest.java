package com.sollavik.focus.common.task;

import static org.junit.Assert.assertEquals;

import com.sollavik.focus.common.TestProgramData;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The dispatcher runs the tasks of a pool one at a time and times out a task that hangs.
 */
public class AsynchronousDispatcherTest {
	@ClassRule
	public static TemporaryFolder programData = new TemporaryFolder();

	@BeforeClass
	public static void installSettings() throws Exception {
		TestProgramData.install(programData.getRoot());
	}

	/** A task of a one-at-a-time pool that sleeps for the given time, or until it is interrupted. */
	private static class SleepTask extends AsynchronousTask {
		private final long sleepMillis;

		SleepTask(String pool, int id, long sleepMillis) {
			poolName = pool;
			taskID = id;
			// One task of the pool at a time, so the waiting task can start only once the hung one
			// ends.
			maxActiveCount = 1;
			// Far shorter than the hung task's 60000 sleep, so the hung task must reach its
			// timeout.
			timeout = 200;
			this.sleepMillis = sleepMillis;
		}

		@Override
		public void run() {
			initBeforeRun();
			try {
				Thread.sleep(sleepMillis);
			} catch (InterruptedException e) {
				// Returns without setting STATUS_DONE, so a timed-out task keeps its timeout
				// status.
				return;
			}
			setStatus(STATUS_DONE);
		}
	}

	@Test
	public void aHungTaskTimesOutAndTheWaitingTaskRuns() throws Exception {
		AsynchronousDispatcher dispatcher = AsynchronousDispatcher.getInstance();
		SleepTask hung = new SleepTask("HungPool", 2, 60000);
		dispatcher.submit(hung);
		// Waits until the hung task runs, so the waiting task queues behind it instead of starting
		// first.
		while (hung.getStatus() != AsynchronousTask.STATUS_IN_PROGRESS) {
			Thread.sleep(10);
		}
		// The waiting task's ID comes first in the pool's order, ahead of the hung task.
		SleepTask waiting = new SleepTask("HungPool", 1, 0);
		dispatcher.submit(waiting);
		// Up to 500 tries 10 ms apart, about 5 seconds.
		for (int i = 0; i < 500 && waiting.getStatus() != AsynchronousTask.STATUS_DONE; i++) {
			Thread.sleep(10);
		}
		assertEquals(AsynchronousTask.STATUS_TIMEOUT, hung.getStatus());
		assertEquals(AsynchronousTask.STATUS_DONE, waiting.getStatus());
	}
}
