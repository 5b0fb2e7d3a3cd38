/*
 * Sends a DocPrint job to the DocAPI server as one multipart POST made of the function name, the
 * shared fields, optional job options mapped from documentInfo, and then the document data as a
 * file part. A 200 reply is parsed into a DocApiResponse and returned. Any other status is logged
 * with the reply body and error data, and null is returned so that execute reports FAILED.
 * Exceptions from building, sending or parsing are rethrown to the caller.
 */
package com.sollavik.focus.common.webserver.docapi;

import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.util.TextUtil;
import com.sollavik.focus.common.webserver.HttpClient;
import com.sollavik.focus.common.webserver.HttpUtil;

import java.util.ArrayList;
import java.util.List;

public class DocPrintRequest extends DocApiRequest {
	public DocPrintRequest(String serverUri, DocumentInfo documentInfo) {
		super(serverUri, documentInfo);
	}

	/**
	 * Issues the DocPrint HTTP request.
	 * @return the DocApiResponse or null on fail.
	 * @throws Exception upon failure.
	 */
	@Override
	protected DocApiResponse doRequest() throws Exception {
		DocApiResponse responseData = null;
    	HttpClient hc = null;

    	try {
			List<FormPart> parts = new ArrayList<FormPart>();

			// The part order is function name, shared fields, options, then data.
			parts.add(new TextPart("docAPIfunc", "DocPrint"));
			parts.addAll(buildCommonParams());

			if (documentInfo.PTID != null && documentInfo.PTID.length() > 0)
		    	parts.add(new TextPart("jobReferenceID", documentInfo.PTID));

	    	if (documentInfo.pmsData != null && documentInfo.pmsData.length() > 0)
	    		parts.add(new TextPart("sessionMetaData", documentInfo.pmsData));

	    	if (documentInfo.pmsClientUID != null && documentInfo.pmsClientUID.length() > 0)
	    		parts.add(new TextPart("clientUID", documentInfo.pmsClientUID));

	    	// A copy count of zero is treated as no value, so poCopies is omitted.
	    	if (documentInfo.copiesRequested != 0) {
	    		parts.add(new TextPart("poCopies", Short.toString (documentInfo.copiesRequested)));
	    	}

	    	String pageRangeRequested = documentInfo.pageRanges;
	    	if (pageRangeRequested != null && pageRangeRequested.length() > 0) {
	    		parts.add(new TextPart("poPageRange", pageRangeRequested));
	    	}

	    	// toDuplexMode never returns null or empty, so poDuplex is always sent. A null or
	    	// unknown sides value becomes "Default", and "two-sided-long-edge" becomes
	    	// "DuplexLong".
	    	String duplexModeRequested = PrintOptionMapper.toDuplexMode(documentInfo.sides);
	    	if (duplexModeRequested != null && duplexModeRequested.length() > 0) {
	    		parts.add(new TextPart("poDuplex", duplexModeRequested));
	    	}

	    	// A null or "auto" colour maps to an empty string, which leaves poColor out.
	    	// "monochrome" sends "0", and any unlisted keyword sends "1".
	    	String colourModeRequested = PrintOptionMapper.toColourModeName(documentInfo.colourMode);
	    	if (colourModeRequested != null && colourModeRequested.length() > 0) {
	    		parts.add(new TextPart("poColor", colourModeRequested));
	    	}

	    	// Only IPP values 3 to 6 produce a name; for example, 4 sends poOrient=landscape. Any
	    	// other value maps to "auto" and is not sent.
	    	String orientEnum = PrintOptionMapper.toOrientationName(documentInfo.orientation);
	    	if (orientEnum != null && orientEnum.length() > 0 && !orientEnum.equals("auto")) {
	    		parts.add(new TextPart("poOrient", orientEnum));
	    	}

	    	// Only positive size numbers are sent; a zero or negative result from the media lookup
	    	// drops poMediaSizeNum.
	    	int paperSizeNum = PrintOptionMapper.toPaperSizeNum(documentInfo.media);
	    	if (paperSizeNum > 0) {
	    		parts.add(new TextPart("poMediaSizeNum", Integer.toString(paperSizeNum)));
	    	}

			parts.add(new TextPart("documentDataType", "application/octet-stream"));
			// The file part comes last and carries the job data stream under the document name.
			parts.add(new FilePart(documentInfo.documentName, documentInfo.getJobDataStream()));

			hc = new HttpClient();
    		hc.setUrl(serverUri);
	    	hc.setKeepAlive(false);
	    	hc.doMultipartPost(parts);

	    	Logger.log(Level.FINE, "DocAPIPrinterDocument.writeDocument( " + documentInfo.jobId + " ) - DocPrint request has been constructed; about to check response.");

    		int returnCode = hc.getResponseCode();
        	Logger.log(Level.FINE, "DocAPIPrinterDocument.writeDocument( " + documentInfo.jobId + " ) - DocPrint handler got http response code: " + returnCode + " " + HttpUtil.statusMessages.get(Integer.toString(returnCode)));


        	String replyString = null;
        	if (returnCode == 200) {
        		replyString = hc.readReplyString();
        		Logger.log(Level.FINER, "DocAPIPrinterDocument.writeDocument( " + documentInfo.jobId + " ) - DocPrint request got replyString: " + replyString);
        	}
        	else {
        		// The body of an error reply is read only for logging, so any failure while
        		// reading it is ignored.
        		try {
        			replyString = hc.readReplyString();
        			Logger.log(Level.FINER, "DocPrint request handler obtained HTTP reply string: " + replyString);
        		} catch (Throwable t) {}

        		Logger.log(Level.INFO, "Unable to transmit DocPrint request for job with ID: " + documentInfo.jobId);
				Logger.log(Level.INFO, "Obtained HTTP response code: " + returnCode + " " + HttpUtil.statusMessages.get(Integer.toString(returnCode)));

				try {
		    		String errorData = new String(hc.getErrorData());
	    			if (errorData != null && errorData.length() > 0)
		    			Logger.log(Level.INFO, "DocAPI Server returned HTTP error data: " + errorData);
		    	} catch (Throwable t) {
		    	}

				// A rejected print is signalled by null rather than by an exception, so execute
				// turns it into a FAILED status.
				return null;
        	}

			responseData = new DocApiResponse();
			// The returnCode inside the reply is not examined here, so any parsed 200 reply yields
			// DONE from execute.
			TextUtil.parseXml(replyString, responseData);

			Level level = Level.FINE;
	    	Logger.log(level, "DocAPIPrinterDocument.writeDocument( " + documentInfo.jobId + " ) - DocPrint request got response data:");
	    	responseData.logFields(level);
		}
    	catch (Throwable t) {
    		responseData = null;
    		throw t;
    	}

		return responseData;
    }
}
