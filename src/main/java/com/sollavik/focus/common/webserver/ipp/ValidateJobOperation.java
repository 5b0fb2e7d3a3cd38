/*
 * Answers a validate request, passing operation code 4 to IPPOperation. handleRequest inspects no
 * attribute or job and sets status 0 for every request.
 */
package com.sollavik.focus.common.webserver.ipp;

import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.pii.IPPTransport;
import com.sollavik.focus.common.util.UrlParser;
import com.sollavik.focus.common.webserver.UserAgentInfo;

import java.util.HashSet;
import java.util.Map;

public class ValidateJobOperation extends IPPOperation {
	public ValidateJobOperation(Map<String, String> headers, IPPTransport transport, UrlParser u,
			UserAgentInfo userAgentInfo) {
		super(4, headers, transport, u, userAgentInfo);

		// Unlike the hold and release operations, this one also lists jobTemplateAttributes among
		// its extra known attributes.
		extraKnownAttributes = new HashSet<String>();
		extraKnownAttributes.addAll(jobTemplateAttributes);
	}

	@Override
	public void handleRequest(IPPTransport transport) {
		int statusCode = 0;

		Logger.log(Level.FINER, "This is ValidateJobOperation.processRequest().");

		transport.setStatus((short) statusCode);
	}
}
