package com.sollavik.focus.common.jobs;

import com.sollavik.focus.common.DocumentInfo;

/**
 * Selects the jobs that admit the given login type (e.g. "MFP PTID", "General Delivery EMail")
 * under their privacy printing scheme.
 */
public class JobTypeFilter implements JobFilter
{
	private String jobType;

	public JobTypeFilter(String jobType)
	{
		this.jobType = jobType;
	}

	public boolean matches(DocumentInfo job)
	{
		// Whether the type is allowed is left entirely to DocumentInfo.isPrivacyFieldAllowed.
		return job.isPrivacyFieldAllowed(jobType);
	}
}
