package com.sollavik.focus.common.commands;

import com.sollavik.focus.common.Credentials;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Carries a reply back to the sender; the process methods are empty because the text is already in
 * responseString.
 */
public class CommandResponse extends FocusCommand {
	private Integer responseToCommandID;

	/* Constructor. */
	public CommandResponse() {
		super();
		responseString = "";
	}

	/**
	 * Construct a command response.
	 *
	 * @param responseString the initial response string.
	 */
	public CommandResponse(String responseString) {
		super();
		this.responseString = responseString;
	}

	/**
	 * Creates a command with credentials.
	 *
	 * @param cred the credentials of the command.
	 */
	public CommandResponse(Credentials cred) {
		super(cred);
		responseString = "";
	}

	/**
	 * Sets the command name.
	 */
	protected void setCommandName() {
		commandName = "CommandResponse";
	}

	/**
	 * Returns the command's result string.
	 *
	 * @return the command's result string.
	 */
	public String getResponse() {
		return responseString;
	}

	/**
	 * Processes the command.  Does nothing for a response.
	 */
	public void process() {
	}

	/**
	 * Processes the command converting it to plain text.  Does nothing for a response.
	 */
	protected void processPlain() {
	}

	/**
	 * Processes the command converting it to an XML stream.  Does nothing for a response.
	 */
	protected void processXML() {
	}

	/**
	 * Sets the command ID that this response was to.
	 *
	 * @param responseToID the command ID that this response was to.
	 */
	public void setResponseToCommandID(Integer responseToID) {
		this.responseToCommandID = responseToID;
	}

	/**
	 * Returns the command ID that this response was to.
	 *
	 * @return the command ID that this response was to.
	 */
	public Integer getResponseToCommandID() {
		return responseToCommandID;
	}

	/**
	 * Parses a string representation of a response from a Command.  For example, the following string
	 * with the delimiter '?':
	 *
	 * return_code=0?PTID=P00000000004f?jobID=79
	 *
	 * would be parsed to 3 name - value pairs:
	 *
	 * <BR>return_code 0
	 * <BR>PTID P00000000004f
	 * <BR>jobID 79
	 *
	 * @param response a string representation of the response.
	 * @param delimiter the characters separating the pairs.
	 * @return a Map containing the name - value pairs of the response, or null if none were found.
	 */
	public static Map<String, String> parseResponse(String response, String delimiter) {
		if ((response == null) || (response.length() == 0)) {
			return null;
		}

		Map<String, String> pairs = new HashMap<String, String>();
		try {
			String inputString;
			// A single leading '?' is removed whatever delimiter is given; StringTokenizer skips
			// empty tokens anyway.
			if (response.charAt(0) == '?') {
				inputString = response.substring(1);        // Get rid of the leading '?'
			} else {
				inputString = response;
			}

			StringTokenizer tokenizer = new StringTokenizer(inputString, delimiter, false);
			while (tokenizer.hasMoreTokens()) {
				String pair = tokenizer.nextToken();
				// Splits at the first '=', so a value may itself hold '='; for example "a=b=c"
				// gives name "a" and value "b=c".
				int n = pair.indexOf('=');
				// A single token without '=' rejects the whole response, even when earlier pairs
				// parsed.
				if (n == -1) {
					Logger.log(Level.FINER, "Unrecognized FAPI request: " + response);
					return null;
				}
				String name = new String(pair.substring(0, n));
				String value = new String(pair.substring(n + 1));

				try {
					// A repeated name keeps its last value.
					pairs.put(name, value);
				} catch (java.lang.NullPointerException e) {
					Logger.log(Level.FINER, e.getMessage(), e);
				}
			}
		} catch (java.lang.IllegalArgumentException e1) {
			Logger.log(Level.FINER, e1.getMessage(), e1);
		}

		// A null result means there was either no input or no pairs, never an empty map.
		if (pairs.isEmpty())
			return null;
		else
			return pairs;
	}

	/**
	 * Returns the command to be posted to a server.
	 *
	 * @return the command to be posted to a server.
	 */
	public String getRequestString() {

		setCommandID();

		StringBuilder sb = new StringBuilder(1024);

		sb.append("fcsAPIfunc=" + commandName);
		sb.append(appendParameter("clientSWVer", serverVersion));
		sb.append(appendParameter("commandID", getCommandID().toString()));

		// Credentials are sent only when isValid is true, unlike other commands that send each
		// non-empty field.
		if ((getCredentials() != null) && (getCredentials().isValid() == true)) {
			sb.append("&userName=" + getCredentials().username);
			sb.append("&password=" + getCredentials().password);
		}

		sb.append(appendParameter("ippCommand", (getIsIPPCommand() ? "true" : "false")));
		// The response is appended raw as the last parameter, so any '&' inside it will split it
		// when the request is parsed.
		sb.append("&commandResponse=" + responseString);
		return sb.toString();
	}
}
