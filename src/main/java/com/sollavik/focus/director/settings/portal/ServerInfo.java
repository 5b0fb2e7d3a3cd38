package com.sollavik.focus.director.settings.portal;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A server entry of a portal: one server installation, known by its serial number, with the
 * personality it runs and the printers bound to it.
 */
public class ServerInfo
{
	String name;
	String serialNumber;
	String personality;
	/**
	 * Insertion order is kept, so the printers come back in the order they were put in. The map
	 * itself is handed out, not a copy.
	 */
	private final Map<String, PrinterInfo> printers = new LinkedHashMap<String, PrinterInfo>();

	public String getSerialNumber()
	{
		return serialNumber;
	}

	public String getPersonality()
	{
		return personality;
	}

	/** The server's printers, by printer number. The import replaces them with the roster's. */
	public Map<String, PrinterInfo> getPrinters()
	{
		// Changes through this map change this server.
		return printers;
	}

	/** The server name, as the site tree shows it. */
	@Override
	public String toString()
	{
		return name;
	}
}
