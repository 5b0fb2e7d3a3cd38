/*
 * Answers a configuration-resynchronization request with a success code when the caller's
 * credentials validate, and with the configured permission-denied message when they do not. The
 * answer is a plain key=value string or an XML document, and it is left in responseString. The
 * class also builds the outgoing request string for the same command.
 */
package com.sollavik.focus.common.commands;

import com.sollavik.focus.common.AppEnvironment;

/**
 * Command requesting a resynchronization of the configuration data.
 */
public class ResynchronizeConfigurationCommand extends FocusCommand {

	/**
	 * The plain form carries only a code: return_code=0 on success, otherwise the plain rendering
	 * of the FAPIPermissionDenied configuration object.
	 */
	@Override
	protected void processPlain() {
		// check credentials if they were supplied otherwise return error
		if (this.validateCredentials())
			this.responseString = "return_code=0"; // all is OK
		else
			this.responseString = AppEnvironment.getConfigObject("FAPIPermissionDenied").toPlainResponse();
	}

	@Override
	protected void processXML() {
		StringBuilder sXML = new StringBuilder(64);

		sXML.append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n");
		// check credentials if they were supplied otherwise return error
		if (this.validateCredentials()) {
			// Success is a single self-closing element named after the command, with the server
			// version attribute and responseCode="0"; the error branch writes its element into the
			// same builder after the XML declaration.
			sXML.append("<");
			sXML.append(this.commandName);
			sXML.append(" ");
			sXML.append(getServerVersionAttribute());
			sXML.append(" responseCode=\"0\" />");
		} else {
			addErrorResponseXML(this.commandName, "FAPIPermissionDenied", sXML);
		}

		// set response string
		this.responseString = sXML.toString();
	}

	@Override
	public String getRequestString() {
		setCommandID();

		StringBuilder result = new StringBuilder(1024);
		result.append("fcsAPIfunc").append("=").append(this.commandName);
		result.append(appendParameter("clientSWVer", serverVersion));
		result.append(appendParameter("commandID", getCommandID().toString()));
		// Username and password are each sent only when non-null and non-empty, each URL-encoded,
		// so either may appear without the other.
		if (this.getCredentials() != null) {
			if (this.getCredentials().username != null && this.getCredentials().username.length() > 0) {
				result.append(appendParameter("userName", safeURLEncoder(this.getCredentials().username)));
			}
			if (this.getCredentials().password != null && this.getCredentials().password.length() > 0) {
				result.append(appendParameter("password", safeURLEncoder(this.getCredentials().password)));
			}
		}

		result.append(appendParameter("ippCommand", this.getIsIPPCommand() ? "true" : "false"));

		return result.toString();
	}
}
