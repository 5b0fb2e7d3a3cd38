package com.sollavik.focus.listener;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a peer's GetResynchTimestamp reply: the returnCode attribute of the reply element and
 * the value of its timestamp element.
 */
public class ResynchTimestampHandler extends DefaultHandler {

	/**
	 * Stay "" and 0 when the reply has no returnCode or no timestamp element.
	 */
	private String returnCode = "";
	private long timestamp = 0;
	private StringBuilder textBuffer = new StringBuilder(32);

	public String getReturnCode() {
		return returnCode;
	}

	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Event fired when XML parser encounters opening XML element tag
	 */
	public void startElement(String namespaceURI, String localName,
			String qualifiedName, Attributes atts) {
		// Taken from any element that carries it; the last one parsed wins.
		String value = atts.getValue("returnCode");
		if (value != null) {
			returnCode = value;
		}
		// Cleared at each start tag, so text before a child element is not added to the child's
		// value.
		textBuffer.setLength(0);
	}

	public void characters(char[] ch, int start, int length) {
		textBuffer.append(ch, start, length);
	}

	/**
	 * Event fired when XML parser encounters closing XML element tag
	 */
	public void endElement(String namespaceURI, String localName, String qualifiedName) {
		// A parser that is not namespace-aware leaves localName empty, so the qualified name is
		// used.
		String name = (localName == null || localName.length() == 0) ? qualifiedName : localName;
		if ("timestamp".equalsIgnoreCase(name)) {
			try {
				// Surrounding whitespace is trimmed; a value that is not a number gives 0, the
				// same as a reply with no timestamp.
				timestamp = Long.parseLong(textBuffer.toString().trim());
			} catch (NumberFormatException e) {
				timestamp = 0;
			}
		}
		textBuffer.setLength(0);
	}
}
