package com.sollavik.focus.common.destination;

import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.pii.IPPMediaName;
import com.sollavik.focus.common.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/*-----------------------------------------------------------------------*/

class PaperSizeHandler extends DefaultHandler {
    // text content of the current element
    private StringBuilder textBuffer = new StringBuilder();

    // running list of paper sizes tokenised out of the XML doc
    private List<String> paperSizes = null;

    // remembers if default was detected
    private boolean isDefault = false;

    /*--------------------------------------------------------------------*/

    public PaperSizeHandler() {
        paperSizes = new ArrayList<String>();
    }

    /*--------------------------------------------------------------------*/

    @Override
    public void startElement(String namespaceUri, String localName, String qName, Attributes attributes) {
        for (int i = 0; i < attributes.getLength(); i++) {
            String attrLocalName = attributes.getLocalName(i);
            String attrQName = attributes.getQName(i);
            String attrValue = attributes.getValue(i);

            Logger.log(Level.FINER, "got attribute with local name: " + attrLocalName);
            Logger.log(Level.FINER, "got attribute with q name: " + attrQName);
            Logger.log(Level.FINER, "got attribute with value: " + attrValue);

            if (attrLocalName.equalsIgnoreCase("default")) {
                // Applies to whichever <num> or <name> ends next, until the enclosing <ps> ends.
                isDefault = attrValue.equalsIgnoreCase("true");
            }
        }
        // Text is gathered per element; clearing here means only the innermost element's own text
        // is kept.
        textBuffer.setLength(0);
    }

    /*--------------------------------------------------------------------*/

    @Override
    public void endElement(String namespaceUri, String localName, String qName) {

        try {
            // Convert text content to data structures as appropriate
            String valueFound = TextUtil.normalizeText(textBuffer.toString());
            // Element names are matched case-insensitively on localName.
            if (localName.equalsIgnoreCase("num")) { // given a number, lookup the name
                paperSizes.add(formatPaperSize(isDefault, valueFound));
            } else if (localName.equalsIgnoreCase("name")) { // name is already in the name element
                paperSizes.add(wrapDefault(isDefault, valueFound));
            } else if (localName.equalsIgnoreCase("ps")) { // "paper size" ends
                // reset default value for next <ps>
                isDefault = false;
            }
        } catch (Exception e) {
            // A failure drops only this element's entry; parsing continues.
            Logger.log(Level.FINER, "While handling endElement(), caught exception: " + e.getMessage());
        }

        // clear text accumulator for next tag
        textBuffer.setLength(0);
    }

    /*--------------------------------------------------------------------*/

    @Override
    public void characters(char[] ch, int start, int length) {
        // SAX may deliver one element's text in several pieces, so chunks are appended.
        if (length > 0) {
            textBuffer.append(ch, start, length);
        }
    }

    /*--------------------------------------------------------------------*/

    private String formatPaperSize(boolean isDef, String num) {
        // A non-numeric value maps to paper size number 1.
        int numVal = 0;
        try {
            // and parse it back into an integer value
            numVal = Integer.parseInt(num);
        } catch (NumberFormatException ignore) {
            // not a number; fall back to paper size number 1
            numVal = 1;
        }

        return wrapDefault(isDef, IPPMediaName.getPaperSizeNameFromNum(numVal));
    }

    /*--------------------------------------------------------------------*/

    private String wrapDefault(boolean isDef, String s) {
        // The closing bracket reads the isDefault field rather than isDef; the two are equal for
        // every call in this class.
        return (isDef ? "[" : "") + s + (isDefault ? "]" : "");
    }

    /*--------------------------------------------------------------------*/

    public List<String> getPaperSizes() {
        // Returns the live list, not a copy.
        return this.paperSizes;
    }
}
