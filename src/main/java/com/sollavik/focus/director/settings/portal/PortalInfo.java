package com.sollavik.focus.director.settings.portal;

import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.util.FileUtils;
import com.sollavik.focus.common.util.HashArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A portal of a site: the site's pages in one locale, with the settings the import applies
 * (hub URLs, logging, page texts, ...), its resources such as the corporate logo, and the
 * servers it serves by name.
 */
public class PortalInfo
{
	String id;
	String name;
	String locale;
	String language;
	boolean active;
	boolean defaultPortal;
	private final HashArray settings = new HashArray();
	/**
	 * LinkedHashMap keeps servers in document order. A later server with the same name replaces
	 * the earlier one but keeps that earlier position.
	 */
	private final Map<String, ServerInfo> servers = new LinkedHashMap<String, ServerInfo>();
	/** Resource name to the file name it is stored under, and to its contents. */
	final Map<String, String> resourceNames = new HashMap<String, String>();
	/**
	 * PortalRoster fills this map and resourceNames together, under the same resource name.
	 */
	final Map<String, byte[]> resourceData = new HashMap<String, byte[]>();

	public String getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	/** The locale name, such as en_US; null when the XML gives none. */
	public String getLocale()
	{
		return locale;
	}

	/** Alias of getLocale. */
	public String getLocaleName()
	{
		return getLocale();
	}

	/** The language as the portal names it, such as en or en-GB. */
	public String getLanguage()
	{
		return language;
	}

	/** Active portals are offered for selection and give their texts to Print Valet. */
	public boolean isActive()
	{
		return active;
	}

	/** Alias of isActive. */
	public boolean isEnabled()
	{
		return isActive();
	}

	/** The site's default portal. */
	public boolean isDefault()
	{
		return defaultPortal;
	}

	/** Alias of isDefault. */
	public boolean isFallback()
	{
		return isDefault();
	}

	/** The portal's settings by name; getValue gives the first value of a name or null. */
	public HashArray getSettings()
	{
		return settings;
	}

	/** Alias of getSettings. */
	public HashArray getTexts()
	{
		return getSettings();
	}

	/** The portal's servers, by server name, in document order. */
	public Map<String, ServerInfo> getServers()
	{
		return servers;
	}

	/** Alias of getServers. */
	public Map<String, ServerInfo> getEntries()
	{
		return getServers();
	}

	/** The file name the named resource is stored under, or null if the portal has no such resource. */
	public String getResourceName(String resource)
	{
		return resourceNames.get(resource);
	}

	/** Alias of getResourceName. */
	public String getValue(String resource)
	{
		return getResourceName(resource);
	}

	/**
	 * Writes the named resource into the directory under its file name. A portal without that
	 * resource has nothing to store, which counts as success.
	 *
	 * @return false if the file could not be written
	 */
	public boolean saveResource(String resource, String directory)
	{
		String fileName = resourceNames.get(resource);
		if (fileName == null)
		{
			// A missing resource returns true, so callers can store every known resource without
			// checking first.
			return true;
		}
		FileOutputStream out = null;
		try
		{
			// An existing file of that name in the directory is overwritten.
			out = new FileOutputStream(new File(directory, fileName));
			out.write(resourceData.get(resource));
			return true;
		}
		catch (IOException e)
		{
			// The failure is logged only at FINE, so the false result is the caller's main sign of
			// it.
			Logger.log(Level.FINE, "Storing portal resource " + fileName + " failed: " + e.getMessage());
			return false;
		}
		finally
		{
			// Runs on success and on failure. out is still null when the file could not be opened.
			FileUtils.closeQuietly(out);
		}
	}

	/** Alias of saveResource. */
	public boolean storeLogo(String resource, String directory)
	{
		return saveResource(resource, directory);
	}

	/** The portal name, as the site tree shows it. */
	@Override
	public String toString()
	{
		// Null when the XML gives the portal no name.
		return name;
	}
}
