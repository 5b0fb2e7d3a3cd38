package com.sollavik.focus.director.settings.portal;

import com.sollavik.focus.common.destination.BoundDestination.BINDING_TYPE;
import com.sollavik.focus.common.destination.Destination.ANONYMITY_LEVEL;
import com.sollavik.focus.common.destination.Destination.DUPLEXING_TYPE;
import com.sollavik.focus.common.destination.Destination.PRIVACY_LEVEL;

/**
 * A printer of the portal XML: its name and number, the server (serial number) it is bound to,
 * the local device name to use, and the settings a new printer takes from the portal.
 */
public class PrinterInfo
{
	/**
	 * Package-private, so that code of this package fills them in; every getter returns the field
	 * as it was set, null if never set.
	 */
	String name;
	String number;
	String serialNumber;
	String localName;
	PRIVACY_LEVEL privacy;
	ANONYMITY_LEVEL anonymity;
	BINDING_TYPE bindingType;
	/**
	 * False unless set.
	 */
	boolean colour;
	String mediaSizes;
	DUPLEXING_TYPE duplexing;

	public String getName()
	{
		return name;
	}

	public String getNumber()
	{
		return number;
	}

	/** True if the printer is bound to the server with this serial number (case ignored). */
	public boolean matchesSerialNumber(String serial)
	{
		// A null argument never matches, and neither does any argument while serialNumber is null,
		// since equalsIgnoreCase(null) is false.
		return serial != null && serial.equalsIgnoreCase(serialNumber);
	}

	/** Alias of matchesSerialNumber. */
	public boolean isForSerial(String serial)
	{
		return matchesSerialNumber(serial);
	}

	/** The local device name, such as LPT1 or an IPP address; empty when the portal gives none. */
	public String getLocalName()
	{
		return localName;
	}

	/** Alias of getLocalName. */
	public String getDevice()
	{
		return getLocalName();
	}

	public PRIVACY_LEVEL getPrivacyPrintingScheme()
	{
		return privacy;
	}

	/** Alias of getPrivacyPrintingScheme. */
	public PRIVACY_LEVEL getPrivacy()
	{
		return getPrivacyPrintingScheme();
	}

	public ANONYMITY_LEVEL getAnonymityLevel()
	{
		return anonymity;
	}

	/** Alias of getAnonymityLevel. */
	public ANONYMITY_LEVEL getAnonymity()
	{
		return getAnonymityLevel();
	}

	public BINDING_TYPE getBindingType()
	{
		return bindingType;
	}

	public boolean isColour()
	{
		return colour;
	}

	/** The media sizes, separated by ';'. */
	public String getMediaSizes()
	{
		return mediaSizes;
	}

	public DUPLEXING_TYPE getDuplexing()
	{
		return duplexing;
	}

	/** The printer name, as the site tree shows it. */
	@Override
	public String toString()
	{
		// Null when the name was never set.
		return name;
	}
}
