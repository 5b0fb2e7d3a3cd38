package com.sollavik.focus.common.jobs;

import com.sollavik.focus.common.DocumentInfo;

/**
 * Selects the jobs carrying the given PTID.
 */
public class PtidFilter implements JobFilter
{
	private String ptid;

	public PtidFilter(String ptid)
	{
		this.ptid = ptid;
	}

	public boolean matches(DocumentInfo job)
	{
		// The filter's PTID must not be null; a job without a PTID never matches.
		return ptid.equals(job.PTID);
	}
}
