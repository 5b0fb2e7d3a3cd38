package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.util.AddressValidator;

/**
 * Settings for one printer port: enabled flag, port name, default language and printer
 * association.
 */
public class PrinterPortConfig
{
	public boolean enabled = false;
	public String portName = null;
	public String defaultLanguage = null;
	public String printerAssociation = null;

	public PrinterPortConfig()
	{
	}

	/**
	 * With no association given, it defaults to "<all printers>".
	 */
	public PrinterPortConfig(boolean enabled, String portName, String defaultLanguage)
	{
		this.enabled = enabled;
		this.portName = portName;
		this.defaultLanguage = defaultLanguage;
		printerAssociation = "<all printers>";
	}

	public PrinterPortConfig(boolean enabled, String portName, String defaultLanguage, String printerAssociation)
	{
		this.enabled = enabled;
		this.portName = portName;
		this.defaultLanguage = defaultLanguage;
		this.printerAssociation = printerAssociation;
	}

	public String toString()
	{
		String value = "Enabled:" + enabled + "-" + "PortName:" + portName + "-" + "DefaultLanguage:"
				+ defaultLanguage + "-" + "PrinterAssociation:" + printerAssociation;

		return value;
	}

	/**
	 * Fields are compared with equals; two null fields count as equal.
	 */
	public boolean equals(Object arg0)
	{
		if (arg0 == null)
		{
			return false;
		}

		if (arg0 instanceof PrinterPortConfig)
		{
			PrinterPortConfig rightConfig = (PrinterPortConfig) arg0;

			if (enabled != rightConfig.enabled)
			{
				return false;
			}

			if (portName == null ? rightConfig.portName != null : !portName.equals(rightConfig.portName))
			{
				return false;
			}

			if (defaultLanguage == null ? rightConfig.defaultLanguage != null : !defaultLanguage.equals(rightConfig.defaultLanguage))
			{
				return false;
			}

			if (printerAssociation == null ? rightConfig.printerAssociation != null : !printerAssociation.equals(rightConfig.printerAssociation))
			{
				return false;
			}

			return true;
		}

		return false;
	}

	/**
	 * Derived from toString, so objects that are equal under equals, whose fields match, get the
	 * same hash.
	 */
	public int hashCode()
	{
		return toString().hashCode();
	}

	/**
	 * Compares only the port names.
	 */
	public boolean hasSamePortAs(PrinterPortConfig rightConfig)
	{
		// Throws if this portName is null or rightConfig is null.
		if (!this.portName.equals(rightConfig.portName))
		{
			return false;
		}

		return true;

	}

	/**
	 * Returns a status code for this port name.
	 * <ul>
	 * <li>0 - The port name is valid.</li>
	 * <li>1 - No port: the name is empty or no ports were detected.</li>
	 * <li>2 - Error. The address or port number is invalid.</li>
	 * </ul>
	 */
	public int getPortStatus()
	{
		// -No Ports Detected-, or none at all (an empty serial/USB list gives a null name)
		if (portName == null || portName.equals(DirectorSettings.getUIStrings().getString("NoPortsDetected")) || portName.equals(""))
		{
			return 1;
		}
		else if (portName.indexOf(":") > -1) // if port contains a colon
		{
			// extract and validate the address
			String ipAddress = portName.substring(0, portName.indexOf(":"));
			// For "addr:port", the text before the first colon must be a valid address and must
			// not be 0.0.0.0.
			if (!AddressValidator.isValidAddress(ipAddress))
			{
				return 2;
			}
			else if ("0.0.0.0".equals(ipAddress))
			{
				return 2;
			}

			// validate the port number
			try
			{
				int port = Integer.valueOf(portName.substring(portName.indexOf(":") + 1)).intValue();

				if (port < 1 || port > 65535)
				{
					return 2;
				}

			} catch (NumberFormatException nfe) {
				return 2;
			}

			return 0;
		}
		else
		{
			// Any other port, e.g. LPT1, USB3, etc.
			return 0;
		}
	}
}
