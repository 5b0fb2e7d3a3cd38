package com.sollavik.focus.common.jobs;

import com.sollavik.focus.common.DocumentInfo;

/**
 * Selects the jobs in a session's printer scope: one printer, or every printer for "all printers".
 */
public class PrinterFilter extends JobQuery
{
	public static final String ALL_PRINTERS = "all printers";

	public PrinterFilter(String printerScope)
	{
		super(printerScope);
	}

	public boolean matches(DocumentInfo job)
	{
		// The "all printers" scope matches every job without comparing; any other scope is left to
		// JobQuery's own test.
		return ALL_PRINTERS.equals(printer) || super.matches(job);
	}
}
