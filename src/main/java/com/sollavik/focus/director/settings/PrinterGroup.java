package com.sollavik.focus.director.settings;

import java.util.ArrayList;
import java.util.List;

/**
 * A labelled group of printer names, plus static helpers for splitting and building UNC-style
 * paths.
 */
public class PrinterGroup
{

	public final static String locatedPrintServersLabel = DirectorSettings.getUIStrings()
			.getString("LocatedPrintServersLabel");
	public final static String localMachineLabel        = DirectorSettings.getUIStrings()
			.getString("LocalMachineLabel");
	public final static String directPrintersLabel      = DirectorSettings.getUIStrings()
			.getString("DirectPrintersLabel");

	private String             groupKey                 = null;
	private String             label                    = null;
	private List<String>       printers                 = null;

	public PrinterGroup(String key, String selectedGroupLabel)
	{
		groupKey = key;
		label = selectedGroupLabel;
		printers = new ArrayList<String>();
	}

	/**
	 * Groups made without a key all share one fixed remote-printers key.
	 */
	public PrinterGroup(String groupLabel)
	{
		groupKey = "Windows NT Remote Printers!!";
		label = groupLabel;
		printers = new ArrayList<String>();
	}

	public String getGroupKey()
	{
		return groupKey;
	}

	public String getLabel()
	{
		return label;
	}

	public String toString()
	{
		return label;
	}

	/**
	 * Returns the live list, not a copy, so callers' changes affect this group.
	 */
	public List<String> getPrinters()
	{
		return printers;
	}

	public void setPrinters(List<String> aList)
	{
		printers = aList;
	}

	public static String getLeadingText(String uncName)
	{
		return extractSegment(uncName, 1);
	}

	public static String getHostName(String uncName)
	{
		return extractSegment(uncName, 2);
	}

	public static String getResourceName(String uncName)
	{
		return extractSegment(uncName, 3);
	}

	/**
	 * Splits uncName and returns one part: 1 is the leading text, 2 the host, 3 the resource. Any
	 * other value gives "". A null uncName throws.
	 */
	private static String extractSegment(String uncName, int desiredResult)
	{
		String hostName = "";
		String resourceName = "";
		String leadingText = "";
		int backslashIndex = 0;
		int returnVal = 0;

		// With no "\\", "srv\prn" gives host "srv" and resource "prn", and "prn" alone is only a
		// resource. Leading text is then empty.
		int segmentStartIndex = uncName.indexOf("\\\\");
		if (segmentStartIndex == -1) // no double backslash
		{
			backslashIndex = uncName.indexOf("\\");
			if (backslashIndex == -1)
			{
				// no backslash at all:
				// the whole text is the resource name
				resourceName = uncName;
			}
			else
			{
				// hostname and resource name are ready for the taking
				hostName = uncName.substring(0, backslashIndex);
				resourceName = uncName.substring(backslashIndex + 1);
			}
		}
		else // double backslash found
		{
			// Text before the first "\\" is the leading text. For "x\\srv\prn" that is "x", with
			// host "srv" and resource "prn".
			leadingText = uncName.substring(0, segmentStartIndex);
			backslashIndex = uncName.indexOf("\\", segmentStartIndex + 2);
			// "\\srv" with no further backslash gives the host only and an empty resource.
			if (backslashIndex == -1)
			{
				// We didn't find a backslash.
				// Can't have a resource name without a hostname.
				// Might have a hostname without resource name.
				hostName = uncName.substring(segmentStartIndex + 2);
				resourceName = "";
			}
			else
			// found second backslash
			{
				hostName = uncName.substring(segmentStartIndex + 2, backslashIndex);
				resourceName = uncName.substring(backslashIndex + 1);
			}
		}

		// Return the requested component.
		switch (desiredResult)
		{
			case 1:
				return new String(leadingText);
			case 2:
				return new String(hostName);
			case 3:
				return new String(resourceName);
		}

		return "";
	}

	/**
	 * This accepts a computer name and printer name and builds the UNC path.
	 * The result does NOT contain a trailing newline.
	 * 
	 * @param computerName
	 *            (e.g. myserver)
	 * @param printerName
	 *            (e.g. myprinter (color))
	 * @return \\myserver\myprinter (color)
	 */
	public static String buildUncPath(String computerName, String printerName)
	{
		// A null or empty part is left out. ("srv", null) gives "\\srv", and (null, "prn") gives
		// "\prn".
		StringBuilder uncPath = new StringBuilder(64);

		// server name may be null or empty
		if (computerName != null && computerName.length() > 0)
		{
			uncPath.append("\\\\");
			uncPath.append(computerName);
		}

		if (printerName != null && printerName.length() > 0)
		{
			uncPath.append("\\");
			uncPath.append(printerName);
		}

		return uncPath.toString();

	}
}
