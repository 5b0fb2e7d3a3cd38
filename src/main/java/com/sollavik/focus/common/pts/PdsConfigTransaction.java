package com.sollavik.focus.common.pts;

import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.exceptions.PTSException;

/**
 * Pulls this server's configuration (printers, users, keys) from the PTS; PtsTransaction stores
 * what the reply holds.
 */
public class PdsConfigTransaction extends PtsTransaction {

	@Override
	protected String buildBody() {
		// The request carries only the client info, with no credentials.
		return buildClientInfo();
	}

	@Override
	public String getUrl() throws PTSException {
		return getConfiguredUrl(ConfigSettings.pdsConfigURL);
	}
}
