/*
 * Builds, through create, a task that looks the job up in the job store by ID only when it runs,
 * passes it with the destination to c.send, and then sets STATUS_DONE or STATUS_FAILED before
 * telling the listener.
 */
package com.sollavik.focus.director.document;

import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.JobManager;
import com.sollavik.focus.common.destination.Destination;
import com.sollavik.focus.common.jobs.JobIdQuery;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.task.AsynchronousTask;
import com.sollavik.focus.common.task.TaskListener;

/**
 * The settings program's test print: sends a test job of the job store to a destination, as the
 * dispatcher sends jobs, and reports DONE or FAILED to its listener.
 */
public class TestPrintTaskFactory extends AsynchronousTask
{
	private final int jobId;
	private final Destination destination;

	protected TestPrintTaskFactory(int jobId, Destination destination, TaskListener listener)
	{
		super(listener);
		this.jobId = jobId;
		this.destination = destination;
		// The task ID and thread name follow the job, so job 42 gives ID 42 and thread
		// "TestPrint42".
		taskID = jobId;
		poolName = "TestPrint";
		maxActiveCount = 1;
		timeout = 120000;
		retryNumber = 0;
		maxRetries = 0;
		status = STATUS_PENDING;
		statusMessage = "";
		setName(poolName + jobId);
	}

	public static TestPrintTaskFactory create(int jobId, Destination destination, TaskListener listener)
	{
		return new TestPrintTaskFactory(jobId, destination, listener);
	}

	@Override
	public void run()
	{
		initBeforeRun();
		try
		{
			// The lookup happens at run time, so a job removed after creation fails here with the
			// message below.
			DocumentInfo job = JobManager.getInstance().getJob(new JobIdQuery(jobId));
			if (job == null)
			{
				throw new Exception("No test job with ID " + jobId);
			}
			c.send(job, destination);
			status = STATUS_DONE;
		}
		catch (Exception e)
		{
			Logger.log(Level.FINE, "Test print to " + destination.device + " failed: " + e.getClass().getName() + " - " + e.getMessage());
			// The exception text is kept for the listener to show; it may be null if the exception
			// carried none.
			statusMessage = e.getMessage();
			status = STATUS_FAILED;
		}
		// The listener hears once, after success or failure alike.
		if (taskListener != null)
		{
			taskListener.taskComplete(this);
		}
	}
}
