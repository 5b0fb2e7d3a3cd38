/*
 * Records, from SAX start-element events, whether a queue element whose name attribute equals
 * "PAS-EZPrint" (ignoring case) permits use, and exposes the result through isAllowUse after
 * parsing. The flag lives across elements, so the last matching element that carries an allowUse
 * attribute decides the answer, and false stands if none matched. Character data is collected but
 * the buffer is emptied at every start and end tag.
 */
package com.sollavik.focus.director.settings;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

class AllowUseXmlHandler extends DefaultHandler {
    final PrinterDetailsDialog parentDialog;
    /**
     * Starts false, so a document with no matching element, or a matching element without
     * allowUse, reports false.
     */
    private boolean allowUse = false;
    private StringBuilder textBuffer = new StringBuilder(1024);

    public AllowUseXmlHandler(PrinterDetailsDialog dialog) {
        super();
        parentDialog = dialog;
    }

    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {

        int index;
        String attName;
        String attValue;
        boolean boolPASQueue = false;

        // First pass only decides whether this element is the target queue; attribute order is
        // irrelevant because the second pass scans all attributes again.
        for (index = 0; index < atts.getLength(); index++) {
            attName = atts.getLocalName(index);
            attValue = atts.getValue(index);
            if (attName.equalsIgnoreCase("name")) {
                if (attValue.equalsIgnoreCase("PAS-EZPrint")) {
                    boolPASQueue = true;
                    break;
                }
            }
        }

        if (boolPASQueue) {
            for (index = 0; index < atts.getLength(); index++) {
                attName = atts.getLocalName(index);
                attValue = atts.getValue(index);

                if (attName.equalsIgnoreCase("allowUse")) {
                    // Only the exact text "1" (any case is moot) sets true; any other value, such
                    // as "true" or "yes", sets false.
                    allowUse = attValue.equalsIgnoreCase("1");
                    break;
                }
            }
        }

        textBuffer.setLength(0); // clear the buffer ready to get characters
    }

    public void endElement(String namespaceURI, String localName, String qName) {

        textBuffer.setLength(0); // clear the buffer ready to get characters
    }

    public void characters(char[] ch, int start, int length) {
        if (length > 0) {
            textBuffer.append(ch, start, length);
        }
    }

    public boolean isAllowUse() {
        return this.allowUse;
    }

}
