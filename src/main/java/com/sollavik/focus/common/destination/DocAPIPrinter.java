/*
 * A printer destination whose natively supported formats are all format codes keyed in
 * JobAttributeCodes.FORMAT_MIME_TYPES. Every inherited copy entry point is overridden to route
 * through copyDocAPIPrinter, so a copy made through any of them comes back as this subclass.
 */
package com.sollavik.focus.common.destination;

import com.sollavik.focus.common.JobAttributeCodes;

import java.util.HashSet;

public class DocAPIPrinter extends Printer {

	private static final long serialVersionUID = 1L;

	public DocAPIPrinter() { super();}

	@Override
    protected void initClassName() { className = "DocAPIPrinter";}

	/**
	 * Clears an existing set instead of replacing it, so repeated calls leave exactly the map's
	 * key set and nothing from earlier.
	 */
	protected void initSettings() {
		if (nativelySupportedFormats == null) {nativelySupportedFormats = new HashSet<Short>();}
		else {nativelySupportedFormats.clear();}
		nativelySupportedFormats.addAll(JobAttributeCodes.FORMAT_MIME_TYPES.keySet());
	}

    public DocAPIPrinter copyDocAPIPrinter() throws CloneNotSupportedException {
        // Calls Printer.copyPrinter through super, not the overrides below, so the chain cannot
        // loop; the cast throws ClassCastException unless the base copy keeps the runtime class.
        return (DocAPIPrinter) super.copyPrinter();
    }

    @Override
    public Printer copyPrinter() throws CloneNotSupportedException {
        return copyDocAPIPrinter();
    }

    @Override
    public BoundDestination copyBound() throws CloneNotSupportedException {
        return copyDocAPIPrinter();
    }

    @Override
    public Destination copy() throws CloneNotSupportedException {
        return copyDocAPIPrinter();
    }

    @Override
    public AbstractDestination cloneDestination() throws CloneNotSupportedException {
        return copyDocAPIPrinter();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copyDocAPIPrinter();
    }

}
