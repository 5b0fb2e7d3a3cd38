/*
 * Fills one caller-supplied RemoteListenerSettings object from the SAX parse of an XML settings
 * document. characters gathers the current element's text into a shared buffer, and startElement
 * empties that buffer. endElement matches the element's local name, ignoring case, against the
 * known setting names and stores the text in the matching field. Unknown elements are ignored, and
 * a value that fails to convert is logged and leaves that field as it was.
 */
package com.sollavik.focus.common;

import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.util.TextUtil;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class SettingsHandler extends DefaultHandler {
	private RemoteListenerSettings settings = null;
	/**
	 * Holds the text seen since the last element boundary; both element callbacks reset it, so
	 * only text directly before an end tag reaches the settings.
	 */
	private StringBuilder textBuffer = new StringBuilder(512);
	
	public SettingsHandler(RemoteListenerSettings settings) {
		this.settings = settings;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		int attribCount = attributes.getLength();
		for (int i = 0; i < attribCount; i++) {
			String name = attributes.getLocalName(i);
			String qaName = attributes.getQName(i);
			String value = attributes.getValue(i);
		}
		textBuffer.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		try {
			// Flags become true only for the text "true" in any case, so "yes" or "1" give false;
			// numeric fields go through Integer.parseInt, so a value like "80a" throws
			// NumberFormatException.
			String textValue = TextUtil.clean(textBuffer.toString());
			if (localName.equalsIgnoreCase("enabled")) {
				settings.enabled = "true".equalsIgnoreCase(textValue);
			} else if (localName.equalsIgnoreCase("hostAddress")) {
				settings.hostAddress = textValue;
			} else if (localName.equalsIgnoreCase("hostPort")) {
				settings.hostPort = Integer.parseInt(textValue);
			} else if (localName.equalsIgnoreCase("trustAllSSLCerts")) {
				settings.trustAllCerts = "true".equalsIgnoreCase(textValue);
			} else if (localName.equalsIgnoreCase("password")) {
				settings.password = textValue;
			} else if (localName.equalsIgnoreCase("enableNetworkGateway")) {
				settings.networkGatewayEnabled = "true".equalsIgnoreCase(textValue);
			} else if (localName.equalsIgnoreCase("networkGatewayUsername")) {
				settings.networkGatewayUsername = textValue;
			} else if (localName.equalsIgnoreCase("networkGatewayPassword")) {
				settings.networkGatewayPassword = textValue;
			} else if (localName.equalsIgnoreCase("checkJobsEnabled")) {
				settings.checkJobsEnabled = "true".equalsIgnoreCase(textValue);
			} else if (localName.equalsIgnoreCase("checkJobsPort")) {
				settings.checkJobsPort = Integer.parseInt(textValue);
			} else if (localName.equalsIgnoreCase("clientNotificationEnabled")) {
				settings.clientNotificationEnabled = "true".equalsIgnoreCase(textValue);
			} else if (localName.equalsIgnoreCase("clientNotificationInterval")) {
				settings.clientNotificationInterval = Integer.parseInt(textValue);
			}
		} catch (Exception e) {
			Logger.log(Level.FINER, "caught exception: " + e.getMessage());
		}
		textBuffer.setLength(0);
	}

	@Override
	public void characters(char ch[], int start, int length) {
		if (length > 0) {
			textBuffer.append(ch, start, length);
		}
	}

}
