/*
 * A printer destination that accepts all format codes keyed in
 * JobAttributeCodes.FORMAT_MIME_TYPES. The copy methods all funnel into copyFilePrinter so that
 * copies keep this runtime type.
 */
package com.sollavik.focus.common.destination;

import com.sollavik.focus.common.JobAttributeCodes;

import java.util.HashSet;

public class FilePrinter extends Printer {


	private static final long serialVersionUID = 1L;

	public FilePrinter() { super();}

	@Override
    protected void initClassName() { className = "FilePrinter";}

	@Override
	protected void initSettings() {
		// An existing set is emptied and refilled rather than replaced, so no format from an
		// earlier call survives.
		if (nativelySupportedFormats == null) {nativelySupportedFormats = new HashSet<Short>();}
		else {nativelySupportedFormats.clear();}
		nativelySupportedFormats.addAll(JobAttributeCodes.FORMAT_MIME_TYPES.keySet());
	}

    public FilePrinter copyFilePrinter() throws CloneNotSupportedException {
        // The super call reaches Printer.copyPrinter directly, skipping these overrides and
        // avoiding recursion; the cast requires the base copy to be a FilePrinter.
        return (FilePrinter) super.copyPrinter();
    }

    @Override
    public Printer copyPrinter() throws CloneNotSupportedException {
        return copyFilePrinter();
    }

    @Override
    public BoundDestination copyBound() throws CloneNotSupportedException {
        return copyFilePrinter();
    }

    @Override
    public Destination copy() throws CloneNotSupportedException {
        return copyFilePrinter();
    }

    @Override
    public AbstractDestination cloneDestination() throws CloneNotSupportedException {
        return copyFilePrinter();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copyFilePrinter();
    }
}
