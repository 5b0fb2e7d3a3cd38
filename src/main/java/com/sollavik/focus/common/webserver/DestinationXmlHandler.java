/*
 * Turns an XML destination list into Destination objects as a SAX parser reports events. The start
 * of a destination element creates the current object, characters collects text, and the end of
 * each field element copies that text onto the current object. The end of the destination element
 * appends the object to the list. Callers read the list with getDestinations after parsing
 * finishes.
 */
package com.sollavik.focus.common.webserver;

import com.sollavik.focus.common.destination.Destination;
import com.sollavik.focus.common.destination.Destination.ANONYMITY_LEVEL;
import com.sollavik.focus.common.destination.Destination.PRIVACY_LEVEL;
import com.sollavik.focus.common.destination.IPPPrinter;
import com.sollavik.focus.common.destination.LRSQPrinter;
import com.sollavik.focus.common.destination.RenderingPrinter;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.util.HexCodec;
import com.sollavik.focus.common.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class DestinationXmlHandler extends DefaultHandler {

	/**
	 * Destinations in document order; a field that fails to parse still leaves its destination in
	 * the list.
	 */
	private List<Destination> destinations = null;

	/**
	 * Field elements write to this, so they must sit inside a destination element; before one has
	 * opened it is null, and the resulting exception is caught and logged in endElement.
	 */
	private Destination currentDestination = null;
	/**
	 * Cleared at both start and end of every element, so an element's text holds only what
	 * followed its last child.
	 */
	private StringBuilder textBuffer = new StringBuilder(256);

	/**
	 * Constructor
	 */
	public DestinationXmlHandler() {
		destinations = new ArrayList<Destination>();
	}

	/**
	 * Returns the live list itself, not a copy.
	 */
	public List<Destination> getDestinations() {
		return destinations;
	}

	/**
	 * Event fired when XML parser encounters opening XML element tag
	 */
	public void startElement(String namespaceURI, String localName,
			String qualifiedName, Attributes atts) {
		// Names are matched ignoring case; an unrecognised element leaves the current destination
		// unchanged.
		if (localName.equalsIgnoreCase("IPPPrinter")) {
			// Create an IPP Printer object
			currentDestination = new IPPPrinter();
		} else if (localName.equalsIgnoreCase("RenderingPrinter")) {
			// Create a RenderingPrinter object
			currentDestination = new RenderingPrinter();
		} else if (localName.equalsIgnoreCase("LRSQPrinter")) {
			// Create an LRSQPrinter object
			currentDestination = new LRSQPrinter();
		} else if (localName.equalsIgnoreCase("Destination")
				|| localName.equalsIgnoreCase("Printer")) {
			currentDestination = new Destination();
		}

		// Clear text from previous tag
		textBuffer.setLength(0);
	}

	/**
	 * Event fired when XML parser encounters closing XML element tag
	 */
	public void endElement(String namespaceURI, String localName, String qualifiedName) {
		// Any exception from a field is logged and swallowed, so one bad value skips only that
		// field and parsing continues.
		try {
			Logger.log(Level.FINER, "namespaceURI: " + namespaceURI);
			Logger.log(Level.FINER, "endElement sName: " + localName);
			Logger.log(Level.FINER, "endElement qName: " + qualifiedName);

			String elementText = textBuffer.toString();

			if (localName.equalsIgnoreCase("Destination")
					|| localName.equalsIgnoreCase("Printer")
					|| localName.equalsIgnoreCase("RenderingPrinter")
					|| localName.equalsIgnoreCase("IPPPrinter")
					|| localName.equalsIgnoreCase("LRSQPrinter")
					|| localName.equalsIgnoreCase("Fax")) {
				// Add current destination to the Global List
				destinations.add(currentDestination);
			} else if (localName.equalsIgnoreCase("printAlias")) {
				currentDestination.sollavikName = TextUtil.unescapeXml(elementText);
				// Drops one leading slash, so "/lobby" becomes "lobby"; an empty alias throws here
				// after the name is already set to "".
				if (currentDestination.sollavikName.charAt(0) == '/') {
					currentDestination.sollavikName = currentDestination.sollavikName.substring(1);
				}
			} else if (localName.equalsIgnoreCase("printNumber")) {
				currentDestination.sollavikNumber = TextUtil.unescapeXml(elementText);
			} else if (localName.equalsIgnoreCase("device")) {
				currentDestination.device = TextUtil.unescapeXml(elementText);
			} else if (localName.equalsIgnoreCase("encryptionPolicy")) {
				// Unlike the name, number and device fields, the encryption values are stored raw,
				// without XML unescaping.
				currentDestination.encryptionPolicy = elementText;
			} else if (localName.equalsIgnoreCase("encryptionSupported")) {
				currentDestination.encryptionSupported = elementText;
			} else if (localName.equalsIgnoreCase("publicKey")) {
				// The key is stored as a hex-encoded string.
				HexCodec hc = new HexCodec(elementText);
				// Set the key
				currentDestination.setRsaPublicKey(hc.decode());
			} else if (localName.equalsIgnoreCase("privacyPrintingScheme")) {
				// A non-numeric anonymityLevel makes parseInt throw, which leaves that field
				// unchanged.
				currentDestination.privacyPrintingScheme = PRIVACY_LEVEL.fromLabelIgnoreCase(elementText);
			} else if (localName.equalsIgnoreCase("anonymityLevel")) {
				// Convert to proper anonymity level enum
				currentDestination.anonymityLevel = ANONYMITY_LEVEL.fromLevel(Integer.parseInt(elementText));
			}
		} catch (Exception e) {
			Logger.log(Level.FINER, "caught exception: " + e.getMessage());
		}

		// Clear text from previous tag
		textBuffer.setLength(0);
	}

	/**
	 * Event fired when XML parser encounters intervening XML tag text
	 */
	public void characters(char buf[], int offset, int len) {
		// The parser may split one text run across several calls, so the pieces are appended.
		if (len > 0) {
			textBuffer.append(buf, offset, len);
		}
	}
}
