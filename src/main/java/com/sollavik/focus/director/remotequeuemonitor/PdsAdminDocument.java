package com.sollavik.focus.director.remotequeuemonitor;

/**
 * Data of a web admin console page, which HTMLDynamicGenerate renders through the page's XSL
 * view.
 */
public abstract class PdsAdminDocument
{
	/** Returns the page data as an XML document. */
	public abstract String getXml();
}
