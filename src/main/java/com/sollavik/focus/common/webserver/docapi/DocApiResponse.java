/*
 * SAX handler that collects the text of known elements from a DocAPI XML reply into fields read
 * through getters. characters appends into a shared buffer and startElement clears it. endElement
 * normalizes the collected text and stores it in the field that matches the element's local name,
 * ignoring unknown names. Fields keep their defaults, null or -1, when an element is absent, so
 * each parse needs a fresh instance. logFields writes every field at a single log level.
 */
package com.sollavik.focus.common.webserver.docapi;

import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.util.TextUtil;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class DocApiResponse extends DefaultHandler {
    private String returnCode			= null;
    private String jobReferenceId		= null;
    private String documentUri			= null;
    private int jobState				= -1;
    private String jobStateText			= null;
    private String jobComplete			= null;
    private int userMessageId			= -1;
    private String userMessage			= null;
    private String errText				= null;

    /**
     * Holds the text seen since the last element boundary; it is cleared at every start and end
     * tag.
     */
    private StringBuilder textBuffer	= new StringBuilder(256);


    public String getReturnCode() {
    	return returnCode;
    }

	public String getJobReferenceId() {
		return jobReferenceId;
	}

	public String getDocumentUri() {
		return documentUri;
	}

	public int getJobState() {
		return jobState;
	}

	public String getJobStateText() {
		return jobStateText;
	}

	public String getJobComplete() {
		return jobComplete;
	}

	public int getUserMessageId() {
		return userMessageId;
	}

	public String getUserMessage() {
		return userMessage;
	}

	public String getErrText() {
		return errText;
	}


    public void logFields (Level level) {
    	Logger.log(level, " - returnCode    : " + getReturnCode());
    	Logger.log(level, " - jobReferenceID: " + getJobReferenceId());
    	Logger.log(level, " - documentURI   : " + getDocumentUri());
    	Logger.log(level, " - jobState      : " + getJobState());
    	Logger.log(level, " - jobStateText  : " + getJobStateText());
    	Logger.log(level, " - jobComplete   : " + getJobComplete());
    	Logger.log(level, " - userMessageID : " + getUserMessageId());
    	Logger.log(level, " - userMessage   : " + getUserMessage());
    	Logger.log(level, " - errText       : " + getErrText());
    }

   @Override
    public void startElement(String namespaceUri, String localName,
			     String qName, Attributes attrs) {
	// This whole method is for debug-logging START ELEMENT data.
	for (int idx = 0; idx < attrs.getLength(); idx++) {
	    String localName2 = attrs.getLocalName(idx);
	    String qName2     = attrs.getQName(idx);
	    String value      = attrs.getValue(idx);

	    Logger.log(Level.FINER,
		       "got attribute with local name: " + localName2);
	    Logger.log(Level.FINER,
		       "got attribute with q name: " + qName2);
	    Logger.log(Level.FINER,
		       "got attribute with value: " + value);
	}

	// Because the buffer is cleared on each start, an enclosing element collects only text after
	// its last child, while the leaf elements read here get their full text.
	textBuffer.setLength(0);
    }

    @Override
    public void endElement(String namespaceUri, String sName, String qName) {

	try {
	    Logger.log(Level.FINER, "namespaceURI: " + namespaceUri);
	    Logger.log(Level.FINER, "endElement sName: " + sName);
	    Logger.log(Level.FINER, "endElement qName: " + qName);

	    // The text is normalized once here and then stored in whichever field the element name
	    // selects.
	    String text = TextUtil.normalize(textBuffer.toString());

	    if (sName.equals("returnCode")) {
		returnCode = text;
	    } else if (sName.equals("jobReferenceID")) {
		jobReferenceId = text;
	    } else if (sName.equals("documentURI")) {
		documentUri = text;
	    } else if (sName.equals("jobState")) {
		// A non-numeric jobState leaves the previous value in place, -1 unless it was set earlier;
		// userMessageID below behaves the same way.
		try {
		    jobState = Integer.parseInt(text);
		} catch (NumberFormatException nfe) {
		    // do nothing
        }
	    } else if (sName.equals("jobStateText")) {
		jobStateText = text;
	    } else if (sName.equals("jobComplete")) {
			jobComplete = text;
	    } else if (sName.equals("userMessageID")) {
		try {
		    userMessageId = Integer.parseInt(text);
		} catch (NumberFormatException nfe) {
		    // do nothing
        }
	    } else if (sName.equals("userMessage")) {
			userMessage = text;
	    } else if (sName.equals("errText")) {
			errText = text;
	    }
	} catch (Exception e) {
	    // Any exception while storing a value is logged at FINER and dropped, so parsing continues
	    // with the remaining elements.
	    Logger.log(Level.FINER, "caught exception: " + e.getMessage());
	}

	// Clearing after storing means the end of an enclosing element sees only the text that came
	// after its last child closed.
	textBuffer.setLength(0);
    }

    @Override
    public void characters(char[] buf, int offset, int len) {
        // SAX may deliver one element's text in several chunks, so each chunk is appended rather
        // than assigned.
        if (len > 0) {
			textBuffer.append(buf, offset, len);
        }
    }
}
