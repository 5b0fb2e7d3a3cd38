package com.sollavik.focus.common.jobs;

import com.sollavik.focus.common.DocumentInfo;

/**
 * A test that selects job records from the job store (see JobManager.getJob/getJobs).
 */
public interface JobFilter
{
	/**
	 * True selects the job; false leaves it out.
	 */
	boolean matches(DocumentInfo job);
}
