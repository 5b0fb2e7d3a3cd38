package com.sollavik.focus.common.pts;

import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.exceptions.PTSException;

/**
 * Registers this installation with the PTS, which answers with the software's unique ID
 * (client_sw_uid); PtsTransaction stores it.
 */
public class ImprintTransaction extends PtsTransaction {

	/**
	 * An imprint is needed while the software has no unique ID.
	 */
	public boolean isImprintNeeded() {
		// The literal text "NULL", with any surrounding blanks, counts as no ID, the same as null.
		return swUid == null || swUid.trim().equals("NULL");
	}

	/**
	 * The imprint is itself what the other transactions wait for, so it runs none first.
	 */
	@Override
	protected void processImprint() {
	}

	@Override
	protected String buildBody() {
		// Only the client info is sent, with no credentials.
		return buildClientInfo();
	}

	@Override
	public String getUrl() throws PTSException {
		return getConfiguredUrl(ConfigSettings.imprintURL);
	}
}
