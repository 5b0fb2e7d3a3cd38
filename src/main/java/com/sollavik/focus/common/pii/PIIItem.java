package com.sollavik.focus.common.pii;

/**
 * Base class for a named, typed IPP attribute item.
 */
public abstract class PIIItem {

	/**
	 * Subclass constructors set these fields directly. There are no setters, so they stay fixed
	 * after construction.
	 */
	protected String name;
	protected byte type;

	/**
	 * Returns the name as it was passed to the subclass constructor.
	 */
	public String getName() {
		return this.name;
	}

	public byte getType() {
		return this.type;
	}

	// this is the raw data for a single instance of a PIIItem
	public abstract Object getData();

	// this is the data for an entire PIIItem, formatted for IPP
	public abstract byte[] getIPPFormattedAttributeData();

	// this is a special instance that is only used to get the "meat" of a
	// collection
	public abstract byte[] getAdditionalIPPFormattedAttributeData();

	// this is the formatted String for the data in an IPP PIIItem for display
	public abstract String getFormattedAttributeValue(String charset);
}
