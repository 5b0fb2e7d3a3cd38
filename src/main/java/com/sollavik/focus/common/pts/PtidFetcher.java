package com.sollavik.focus.common.pts;

import com.sollavik.focus.common.Credentials;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.exceptions.PTSException;

import java.util.Map;

/**
 * Asks the PTS for a print ticket ID (PTID). The PTS checks the member credentials, when given,
 * and the printer, when named; a successful fetch therefore also validates the credentials.
 */
public class PtidFetcher extends PtsTransaction {
	private Credentials credentials;
	private String printer;

	public PtidFetcher(Credentials credentials) {
		this(credentials, null);
	}

	/**
	 * @param credentials the member's credentials, or null
	 * @param printer the printer alias, number or URL the PTID is for, or null
	 */
	public PtidFetcher(Credentials credentials, String printer) {
		super();
		this.credentials = credentials;
		this.printer = printer;
	}

	@Override
	protected String buildBody() {
		StringBuilder body = new StringBuilder(buildClientInfo(credentials));
		// A null printer reaches buildParam as null; the PTS then has no printer to check.
		body.append(buildParam("print_alias=", printer));
		return body.toString();
	}

	@Override
	public String getUrl() throws PTSException {
		// PTIDs come from the authorizeURL setting, the same request that checks the credentials.
		return getConfiguredUrl(ConfigSettings.authorizeURL);
	}

	public void fetch() throws PTSException {
		doTransaction();
	}

	/**
	 * Only an alias of fetch.
	 */
	public void execute() throws PTSException {
		fetch();
	}

	/**
	 * The printer details of the reply (print_alias, print_alias_num, ipp_url ...).
	 */
	public Map<String, String> getPrinterDetails() {
		return getResponseParams();
	}
}
