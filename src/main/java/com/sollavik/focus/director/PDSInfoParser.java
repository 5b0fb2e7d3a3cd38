package com.sollavik.focus.director;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the upgrade information file of the upgrade site:
 *
 * <pre>
 * &lt;PDSInfo&gt;
 *   &lt;Version&gt;...&lt;/Version&gt;
 *   &lt;UpgradeInfo&gt;
 *     &lt;Version&gt;...&lt;/Version&gt;
 *     &lt;FileName&gt;...&lt;/FileName&gt;
 *     &lt;DownloadURL&gt;...&lt;/DownloadURL&gt;
 *   &lt;/UpgradeInfo&gt;
 * &lt;/PDSInfo&gt;
 * </pre>
 *
 * Version, FileName and DownloadURL belong to the element they are in.
 */
public class PDSInfoParser extends DefaultHandler {

    private PdsInfo data = null;

    /** The PDSInfo or UpgradeInfo element being read. */
    private PdsInfo current = null;

    private StringBuilder textBuffer = new StringBuilder(256);

    /** Returns what was parsed, or null if the file held no PDSInfo element. */
    public PdsInfo getData() {
        return data;
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qualifiedName, Attributes atts) {
        // A second PDSInfo element replaces data, so only the last one read is returned.
        if (qualifiedName.equalsIgnoreCase("PDSInfo")) {
            data = new PdsInfo();
            current = data;
        } else if (qualifiedName.equalsIgnoreCase("UpgradeInfo") && data != null) {
            current = new UpgradeInfo();
            data.setUpgradeInfo((UpgradeInfo) current);
        }
        // Cleared at every start tag, so text before a child element is not joined to the child's
        // text.
        textBuffer.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        textBuffer.append(ch, start, length);
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qualifiedName) {
        // Trimmed, so the indentation around values is not stored.
        String text = textBuffer.toString().trim();
        if (current == null) {
            return;
        }
        if (qualifiedName.equalsIgnoreCase("Version")) {
            current.setVersion(text);
        } else if (qualifiedName.equalsIgnoreCase("FileName")) {
            current.setUpgradeFileName(text);
        } else if (qualifiedName.equalsIgnoreCase("DownloadURL")) {
            current.setDownloadUrl(text);
        } else if (qualifiedName.equalsIgnoreCase("UpgradeInfo")) {
            // After UpgradeInfo closes, later Version, FileName and DownloadURL elements fill the
            // PDSInfo again.
            current = data;
        }
        textBuffer.setLength(0);
    }
}
