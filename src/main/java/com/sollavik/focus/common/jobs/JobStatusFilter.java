package com.sollavik.focus.common.jobs;

import com.sollavik.focus.common.DocumentInfo;

/**
 * Selects the jobs in the given status.
 */
public class JobStatusFilter implements JobFilter
{
	private short status;

	public JobStatusFilter(short status)
	{
		this.status = status;
	}

	public boolean matches(DocumentInfo job)
	{
		// An exact match on the status code, such as DocumentInfo.STATUS_CANCELLED.
		return job.status == status;
	}
}
