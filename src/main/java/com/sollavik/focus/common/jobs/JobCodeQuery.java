package com.sollavik.focus.common.jobs;

import com.sollavik.focus.common.DocumentInfo;

/**
 * Selects the jobs released by the given release code (the job's recipient).
 */
public class JobCodeQuery implements JobFilter
{
	private String releaseCode;

	public JobCodeQuery(String releaseCode)
	{
		this.releaseCode = releaseCode;
	}

	public boolean matches(DocumentInfo job)
	{
		// The matching rules belong to DocumentInfo.matchesRecipient; this filter holds only the
		// code.
		return job.matchesRecipient(releaseCode);
	}
}
