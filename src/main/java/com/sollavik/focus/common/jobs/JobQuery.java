package com.sollavik.focus.common.jobs;

import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.destination.Destination;

/**
 * Selects the jobs of one printer, given by its name, number or URI.
 */
public class JobQuery implements JobFilter
{
	protected String printer;

	public JobQuery(String printer)
	{
		this.printer = printer;
	}

	public boolean matches(DocumentInfo job)
	{
		Destination destination = job.getDestination();
		// A job with no destination never matches. Matching by name, number or URI is left to
		// Destination.
		return destination != null && destination.matchesPrinter(printer);
	}
}
