package com.sollavik.focus.common.jobs;

import com.sollavik.focus.common.DocumentInfo;

/**
 * Selects the job with the given job ID.
 */
public class JobIdQuery implements JobFilter
{
	private int jobId;

	public JobIdQuery(int jobId)
	{
		this.jobId = jobId;
	}

	public boolean matches(DocumentInfo job)
	{
		// This compares the jobId field only; no other field is looked at.
		return job.jobId == jobId;
	}
}
