package com.sollavik.focus.director.settings.portal;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A site of the portal XML: the top level of the site tree, holding its portals by name.
 */
public class SiteInfo
{
	String id;
	String name;
	/**
	 * Handed out by getPortals itself, not as a copy; insertion order gives the document order.
	 */
	private final Map<String, PortalInfo> portals = new LinkedHashMap<String, PortalInfo>();

	public String getId()
	{
		return id;
	}

	/** The site's portals, by portal name, in document order. */
	public Map<String, PortalInfo> getPortals()
	{
		return portals;
	}

	/** Alias of getPortals. */
	public Map<String, PortalInfo> getSites()
	{
		// Returns the portals, not sites.
		return getPortals();
	}

	/** The site name, as the site tree shows it. */
	@Override
	public String toString()
	{
		return name;
	}
}
