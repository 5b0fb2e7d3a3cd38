package com.sollavik.focus.director.remotequeuemonitor;

/**
 * Data of a Remote Queue Monitor page, which HTMLDynamicGenerate renders through the page's XSL
 * view.
 */
public abstract class QueueDocument
{
	/** Returns the page data as an XML document. */
	public abstract String getXml();
}
