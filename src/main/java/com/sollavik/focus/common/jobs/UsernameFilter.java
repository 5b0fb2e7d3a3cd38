package com.sollavik.focus.common.jobs;

import com.sollavik.focus.common.DocumentInfo;

/**
 * Selects the jobs owned by the given user; the owner's name is compared ignoring case.
 */
public class UsernameFilter implements JobFilter
{
	private String username;

	public UsernameFilter(String username)
	{
		this.username = username;
	}

	public boolean matches(DocumentInfo job)
	{
		// The name is compared with the job's userEmail; a job with none never matches, and the
		// filter's name must not be null.
		return username.equalsIgnoreCase(job.userEmail);
	}
}
