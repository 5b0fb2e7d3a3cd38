package com.sollavik.focus.director.settings.portal;

import com.sollavik.focus.common.destination.BoundDestination.BINDING_TYPE;
import com.sollavik.focus.common.destination.Destination;
import com.sollavik.focus.common.destination.Destination.ANONYMITY_LEVEL;
import com.sollavik.focus.common.destination.Destination.DUPLEXING_TYPE;
import com.sollavik.focus.common.destination.Destination.PRIVACY_LEVEL;
import com.sollavik.focus.common.util.Base64;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the portal XML that the portal server (queueMonitorConfigURL) returns, and the
 * tree it builds: sites, their portals, each portal's servers and their printers.
 *
 * <pre>
 * &lt;Roster&gt;
 *   &lt;Site id="1" name="Library"&gt;
 *     &lt;Portal id="11" name="Library (English)" locale="en_US" language="en" active="true" default="true"&gt;
 *       &lt;Setting name="hubURL"&gt;http://127.0.0.1:8080/hub&lt;/Setting&gt;
 *       &lt;Resource name="corporateLogo" file="logo11.gif"&gt;(base64)&lt;/Resource&gt;
 *       &lt;Server name="Front desk" serialNumber="SN1" personality="Default"&gt;
 *         &lt;Printer number="101" name="Lobby" serialNumber="SN1" localName="LPT1" privacy="Optional"
 *             anonymity="0" binding="Exclusive" colour="true" mediaSizes="Letter;A4" duplexing="Not Managed"/&gt;
 *       &lt;/Server&gt;
 *     &lt;/Portal&gt;
 *   &lt;/Site&gt;
 * &lt;/Roster&gt;
 * </pre>
 *
 * Sites, portals and servers are kept by name and printers by number. Every printer goes into
 * the roster's printer map and, inside a Server, into that server's as well. Attributes left out
 * read as empty, false or the type's default.
 */
public class PortalRoster extends DefaultHandler
{
	private final Map<String, SiteInfo> sites = new LinkedHashMap<String, SiteInfo>();
	private final Map<String, PrinterInfo> printers = new LinkedHashMap<String, PrinterInfo>();

	private SiteInfo site;
	private PortalInfo portal;
	private ServerInfo server;
	/** Name and file of the Setting or Resource element being read. */
	private String itemName;
	private String itemFile;
	private final StringBuilder text = new StringBuilder(256);

	/** The sites, by site name, in document order. */
	public Map<String, SiteInfo> getSites()
	{
		return sites;
	}

	/** Alias of getSites. */
	public Map<String, SiteInfo> getGroups()
	{
		return getSites();
	}

	/** All printers of the XML, by printer number. */
	public Map<String, PrinterInfo> getPrinters()
	{
		return printers;
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
	{
		// Each element starts with empty text, so text gathered before its start tag is dropped.
		text.setLength(0);
		if (qName.equals("Site"))
		{
			site = new SiteInfo();
			site.id = atts.getValue("id");
			site.name = atts.getValue("name");
			// A later site with the same name replaces the earlier one in the map.
			sites.put(site.name, site);
		}
		else if (qName.equals("Portal") && site != null)
		{
			portal = new PortalInfo();
			portal.id = atts.getValue("id");
			portal.name = atts.getValue("name");
			portal.locale = atts.getValue("locale");
			portal.language = value(atts, "language");
			// Only "true", in any letter case, counts as true. A missing attribute or any other
			// value reads as false.
			portal.active = "true".equalsIgnoreCase(atts.getValue("active"));
			portal.defaultPortal = "true".equalsIgnoreCase(atts.getValue("default"));
			site.getPortals().put(portal.name, portal);
		}
		else if (qName.equals("Server") && portal != null)
		{
			server = new ServerInfo();
			server.name = atts.getValue("name");
			server.serialNumber = atts.getValue("serialNumber");
			server.personality = value(atts, "personality");
			portal.getServers().put(server.name, server);
		}
		else if (qName.equals("Printer"))
		{
			PrinterInfo printer = new PrinterInfo();
			printer.name = atts.getValue("name");
			printer.number = atts.getValue("number");
			printer.serialNumber = atts.getValue("serialNumber");
			printer.localName = value(atts, "localName");
			printer.privacy = PRIVACY_LEVEL.fromLabelIgnoreCase(atts.getValue("privacy"));
			// A missing anonymity attribute reads as level 0. A value that is not a number makes
			// parseInt throw NumberFormatException, which ends the parse.
			printer.anonymity = ANONYMITY_LEVEL.fromLevel(atts.getValue("anonymity") == null ? 0 : Integer.parseInt(atts.getValue("anonymity")));
			printer.bindingType = BINDING_TYPE.fromLabel(atts.getValue("binding"));
			printer.colour = "true".equalsIgnoreCase(atts.getValue("colour"));
			// A missing mediaSizes attribute gets the default list, but an empty one is kept as
			// empty.
			printer.mediaSizes = atts.getValue("mediaSizes") == null ? Destination.defaultMediaSizes() : atts.getValue("mediaSizes");
			printer.duplexing = DUPLEXING_TYPE.fromLabel(atts.getValue("duplexing"));
			printers.put(printer.number, printer);
			if (server != null)
			{
				server.getPrinters().put(printer.number, printer);
			}
		}
		else if (qName.equals("Setting") || qName.equals("Resource"))
		{
			// itemFile is null for Setting elements and for Resources that have no file attribute.
			itemName = atts.getValue("name");
			itemFile = atts.getValue("file");
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
	{
		// SAX may deliver one run of text in several calls, so the pieces are appended.
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
	{
		if (qName.equals("Setting") && portal != null)
		{
			// The value is trimmed before it is stored.
			portal.getSettings().add(itemName, text.toString().trim());
		}
		else if (qName.equals("Resource") && portal != null && itemFile != null)
		{
			// Only the last part of the file name is kept, so a resource is always stored inside
			// the directory given to saveResource.
			portal.resourceNames.put(itemName, new File(itemFile).getName());
			// The whole element text is base64-decoded. A Resource without a file attribute is not
			// stored at all.
			portal.resourceData.put(itemName, Base64.decode(text.toString().getBytes()));
		}
		else if (qName.equals("Server"))
		{
			// Clearing the current server keeps later Printers from being attached to it, though
			// they still go into the roster map.
			server = null;
		}
		else if (qName.equals("Portal"))
		{
			portal = null;
		}
		else if (qName.equals("Site"))
		{
			site = null;
		}
		// Text is cleared after every end tag, so only text that follows the last child remains
		// for the parent.
		text.setLength(0);
	}

	/** The attribute's value, or "" when it is left out. */
	private static String value(Attributes atts, String name)
	{
		String value = atts.getValue(name);
		// Used for the attributes the tree exposes as strings that are never null.
		return value == null ? "" : value;
	}
}
