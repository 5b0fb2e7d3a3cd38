/*
 * Asks the DocAPI server for the state of an earlier job, identified by a job reference id, using
 * one multipart POST of the DocStatus function, the shared fields and that id. A non-200 reply is
 * logged and turned into an exception, so this request never reports FAILED through a null return.
 * A 200 reply is parsed into a DocApiResponse and returned even when its returnCode is not "0".
 * That case is only logged, and callers check the state fields themselves, for example with
 * JobStates.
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

public class DocStatusRequest extends DocApiRequest {
	private String jobReferenceId = null;

	public DocStatusRequest(String serverUri, DocumentInfo documentInfo, String jobReferenceId) {
		super(serverUri, documentInfo);
		this.jobReferenceId = jobReferenceId;
	}

	/**
	 * Issues the DocStatus HTTP request.
	 * @return the DocApiResponse object.
	 * @throws Exception upon failure.
	 */
	@Override
	protected DocApiResponse doRequest() throws Exception {
		Logger.log(Level.FINE, "This is DocStatus.doDocStatus( " + jobReferenceId + " )");
    	Logger.log(Level.FINER, "DocStatus.doDocStatus() - docAPIServerURI   : " + serverUri);
    	Logger.log(Level.FINER, "DocStatus.doDocStatus() - documentInfo.jobId: " + documentInfo.jobId);
    	Logger.log(Level.FINER, "DocStatus.doDocStatus() - jobReferenceID    : " + jobReferenceId);

    	HttpClient hc = null;
    	DocApiResponse responseData = null;

    	try {
			List<FormPart> parts = new ArrayList<FormPart>();

			parts.add(new TextPart("docAPIfunc", "DocStatus"));
			parts.addAll(buildCommonParams());

			// The reference id is sent as PTID; when it is null or empty, the request goes out
			// without it.
			if (jobReferenceId != null && jobReferenceId.length() > 0)
	    		parts.add(new TextPart("PTID", jobReferenceId));

			hc = new HttpClient();
	    	hc.setUrl(serverUri);
	    	hc.setKeepAlive(false);
	    	hc.setUseProxy(false);
	    	hc.doMultipartPost(parts);

	    	Logger.log(Level.FINE, "DocStatus.doDocStatus( " + jobReferenceId + " ) - DocStatus request has been constructed; about to check response.");

    		int returnCode = hc.getResponseCode();
        	Logger.log(Level.FINE, "DocStatus.doDocStatus( " + jobReferenceId + " ) - DocStatus handler got http response code: " + returnCode + " " + HttpUtil.statusMessages.get(Integer.toString(returnCode)));
			// Any status other than 200 is treated as a failed transmission.
			if (returnCode != 200) {
            	String replyString = null;
            	// The body is read only so it can be logged, and errors while reading it are
            	// ignored.
            	try {
            		replyString = hc.readReplyString();
            		Logger.log(Level.FINER, "DocStatus request handler obtained HTTP reply string: " + replyString);
            	} catch (Throwable t) {}

            	Logger.log(Level.INFO, "Unable to transmit DocStatus request for job with ID: " + documentInfo.jobId);
    			Logger.log(Level.INFO, "Obtained HTTP response code: " + returnCode + " " + HttpUtil.statusMessages.get(Integer.toString(returnCode)));
    			try {
		    		String errorData = new String(hc.getErrorData());
	    			if (errorData != null && errorData.length() > 0)
		    			Logger.log(Level.INFO, "DocAPI Server returned HTTP error data: " + errorData);
		    	} catch (Throwable t) {
		    	}

            	// Throwing here makes execute and call propagate the failure instead of returning
            	// a FAILED status.
            	throw new Exception("DocStatus.doDocStatus() failed!");
			}

        	String replyString = hc.readReplyString();
        	Logger.log(Level.FINER, "DocStatus.doDocStatus( " + jobReferenceId + " ) - DocStatus request got replyString: " + replyString);
        	responseData = new DocApiResponse();
			TextUtil.parseXml(replyString, responseData);

			Level level = Level.FINE;
	    	Logger.log(level, "DocStatus.doDocStatus( " + jobReferenceId + " ) - DocStatus request got response data:");
	    	responseData.logFields(level);

			String statusReturnCode = responseData.getReturnCode();
			// A returnCode of "0" marks success. Any other value logs the user message id, user
			// message and error text, but the response is still returned.
			if (!statusReturnCode.equals("0")) {
		    	Logger.log(Level.INFO, "DocStatus.doDocStatus( " + jobReferenceId + " ) - DocStatus request did not complete successfully; obtained failure returnCode: " + statusReturnCode);
		    	Logger.log(Level.INFO, "DocStatus.userMessageID: " + responseData.getUserMessageId());
	    		Logger.log(Level.INFO, "DocStatus.userMessage  : " + responseData.getUserMessage());
	    		Logger.log(Level.INFO, "DocStatus.errText      : " + responseData.getErrText());
			}
    	} catch (Throwable t) {
    		responseData = null;
    		throw t;
    	}

    	return responseData;
	}
}
