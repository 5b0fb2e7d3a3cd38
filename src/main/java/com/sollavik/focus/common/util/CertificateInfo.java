/*
 * Splits a distinguished-name string such as "CN=host, O=Sales, C=SE" at its commas into six
 * fields. A token with no recognized marker is appended, with its comma restored, to the field set
 * last, so a quoted value that holds commas is put back together. Quote characters are stripped at
 * the end.
 */
package com.sollavik.focus.common.util;

import java.util.StringTokenizer;

public class CertificateInfo
{
	public String commonName = "";
	public String organizationalUnit = "";
	public String organization = "";
	public String locality = "";
	public String state = "";
	public String country = "";

	public CertificateInfo()
	{
		// No-op constructor
	}

	public CertificateInfo(String name)
	{
		StringTokenizer st = new StringTokenizer(name, ",", false);
		// This local shadows the field, which is why the field is written through this.state. It
		// records which field the last token set, and -1 means none yet, so unmatched tokens
		// before any marker are dropped.
		int state = -1;

		while (st.hasMoreTokens())
		{
			String s = st.nextToken();

			// A marker is found anywhere in the token, and the first test that matches wins, so
			// "CN=ABC=x" still sets the common name.
			if (s.indexOf("CN=") != -1)
			{
				// Everything after the marker is kept, so " O=Sales" gives "Sales" because the
				// leading space comes before the marker.
				commonName = s.substring(s.indexOf("CN=") + 3);
				state = 0;// commonName state;
			}
			else if (s.indexOf("OU=") != -1)
			{
				organizationalUnit = s.substring(s.indexOf("OU=") + 3);
				state = 1;// organizationalUnit;
			}
			else if (s.indexOf("O=") != -1)
			{
				organization = s.substring(s.indexOf("O=") + 2);
				state = 2;
				// organization state;
			}
			else if (s.indexOf("L=") != -1)
			{
				locality = s.substring(s.indexOf("L=") + 2);
				state = 3;
				// locality state;
			}
			else if (s.indexOf("ST=") != -1)
			{
				this.state = s.substring(s.indexOf("ST=") + 3);
				state = 4;// state state;
			}
			else if (s.indexOf("C=") != -1)
			{
				country = s.substring(s.indexOf("C=") + 2);
				state = 5;// country state;
			}
			else
			{
				switch (state)
				{
					case 0:// commonName state:
						// Example: "CN=\"Smith, J\"" splits into "CN=\"Smith" and " J\"", which
						// join back to "\"Smith, J\"".
						commonName = commonName + "," + s;
						break;
					case 1:// organizationalUnit:
						organizationalUnit = organizationalUnit + "," + s;
						break;
					case 2:// organization:
						organization = organization + "," + s;
						break;
					case 3:// locality:
						locality = locality + "," + s;
						break;
					case 4:// state:
						this.state = this.state + "," + s;
						break;
					case 5:// country:
						country = country + "," + s;
						break;
				}
			}
		}
		// Quotes are removed only after joining, so "\"Smith, J\"" becomes "Smith, J".
		commonName = commonName.replaceAll("\"", "");
		organizationalUnit = organizationalUnit.replaceAll("\"", "");
		organization = organization.replaceAll("\"", "");
		locality = locality.replaceAll("\"", "");
		this.state = this.state.replaceAll("\"", "");
		country = country.replaceAll("\"", "");
	}

	/**
	 * A null argument leaves that field at its empty default.
	 */
	public CertificateInfo(String commonName, String organizationalUnit, String organization, String locality, String state, String country)
	{
		if (commonName != null) this.commonName = commonName;
		if (organizationalUnit != null) this.organizationalUnit = organizationalUnit;
		if (organization != null) this.organization = organization;
		if (locality != null) this.locality = locality;
		if (state != null) this.state = state;
		if (country != null) this.country = country;
	}
}
