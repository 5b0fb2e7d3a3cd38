/*
 * Base for DocAPI HTTP calls that run as Callable tasks. Subclasses supply doRequest, and execute
 * wraps its result in a JobStatus: DONE with the parsed response, or FAILED when doRequest returns
 * null. Exceptions from doRequest pass through execute and call unchanged. The optional client
 * key, site uid and site auth must be set before execute, because buildCommonParams reads them
 * when a subclass builds its form.
 */
package com.sollavik.focus.common.webserver.docapi;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.DocumentInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public abstract class DocApiRequest extends JobStates implements Callable {
	protected String clientKey = null;
	protected String siteUid = null;
	protected String siteAuth = null;
	protected String serverUri = null;
	protected DocumentInfo documentInfo = null;


	public DocApiRequest(String serverUri, DocumentInfo documentInfo) {
		this.serverUri = serverUri;
		this.documentInfo = documentInfo;
	}

	/**
	 * Sets the client key.  Optional.
	 * @param key the key string.
	 */
	public void setClientKey(String key) {
		clientKey = key;
	}

	/**
	 * Sets the site uid.  Optional.
	 * @param uid the uid string.
	 */
	public void setSiteUid(String uid) {
		siteUid = uid;
	}

	/**
	 * Sets the site authentication value.  Optional.
	 * @param auth the string value.
	 */
	public void setSiteAuth(String auth) {
		siteAuth = auth;
	}


	public JobStatus execute() throws Exception {
		DocApiResponse response = doRequest();

		// A null from doRequest is the only way to get FAILED here; thrown exceptions are not
		// caught.
		if (response == null) {
			return new JobStatus(JobStatus.FAILED, null);
		}

		return new JobStatus(JobStatus.DONE, response);
	}


	/**
	 * Sub-classes implement this.
	 * @return a DocApiResponse object or NULL.
	 */
	protected abstract DocApiResponse doRequest() throws Exception;

	/**
	 * Builds the form fields that every request shares. The optional key, uid, auth and release
	 * code are left out when null or empty. User email, password and destination alias are always
	 * added, so documentInfo and its destination must be non-null. The same alias fills both
	 * jobDestination and printerAlias.
	 */
	public List<FormPart> buildCommonParams() {
		List<FormPart> parts = new ArrayList<FormPart>();
		parts.add(new TextPart("clientSWProtocol", "DocAPI"));
		parts.add(new TextPart("clientAPIver", "3.1.1"));
		parts.add(new TextPart("clientSWName", AppEnvironment.getInstance().getProductCodeName()));
		parts.add(new TextPart("clientSWVer", AppEnvironment.getInstance().getVersion()));

		if (clientKey != null && clientKey.length() > 0)
			parts.add(new TextPart("clientSWKey", clientKey));

		if (siteUid != null && siteUid.length() > 0)
			parts.add(new TextPart("siteUID", siteUid));

		if (siteAuth != null && siteAuth.length() > 0)
			parts.add(new TextPart("siteAuth", siteAuth));

    	parts.add(new TextPart("userEmail", documentInfo.userEmail));
    	parts.add(new TextPart("userPassword", documentInfo.userPassword));
    	parts.add(new TextPart("jobDestination", documentInfo.getDestination().getAlias()));
    	parts.add(new TextPart("printerAlias", documentInfo.getDestination().getAlias()));

    	if (documentInfo.deliverToID != null && documentInfo.deliverToID.length() > 0)
    		parts.add(new TextPart("jobReleaseCode", documentInfo.deliverToID));

		parts.add(new TextPart("documentDataType", "application/octet-stream"));

		return parts;
	}

	@Override
	public Object call() throws Exception {
		return execute();
	}
}
