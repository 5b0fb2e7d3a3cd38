package com.sollavik.focus.common;

/**
 * Class defining return statuses.
 */

public class ReturnStatus {

	private String errorText;
	private String returnCode;

	/**
	 * Creates a new <code>ReturnStatus</code> instance.
	 * @param errorText the error text for the error
	 * @param returnCode the code representing the error
	 */
	public ReturnStatus(String errorText, String returnCode) {

		this.errorText = errorText;
		this.returnCode = returnCode;

	}

	/**
	 * Returns a string representation of this return status.
	 * @return a string containing the return code plus the error text
	 */
	public String toString() {

    // A null errorText returns null when there is no code; with a code present it prints as
    // "null".
    if ((returnCode == null) || (returnCode.length() == 0)) {

      return errorText;

    }
    else {

      return returnCode + ": " + errorText;

    }

	}

	/**
	 * Returns a query string representation of this return status, with the
	 * key=value pairs separated by a ?.
	 * @return a string containing the return code plus the error text
	 */
	public String toQueryString() {

		// Values are concatenated without URL encoding, and a null field appears as the text
		// "null".
		String output = "return_code=";

		output += returnCode;

		output += "?";

		output += "error_text=";

		output += errorText;

		return output;

	}

	/** Plain-response forms of toQueryString. */
	public String toPlainResponse() { return toQueryString(); }

	public String getPlainResponse() { return toQueryString(); }

	public String toPlainString() { return toQueryString(); }

	public String getPlainText() { return toQueryString(); }

	public String getText() { return toQueryString(); }

	public String getValue() { return toQueryString(); }

	/**
	 * Returns this return status as XML attributes.
	 * @return a string containing the return code plus the error text
	 */
	public String toXmlAttributes() {

		// Values are not XML-escaped, so a quote in either field yields malformed attributes.
		String output = "returnCode=\"";

		output += returnCode;

		output += "\" ";

		output += "errorText=\"";

		output += errorText;

		output += "\"";

		return output;

	}

	/** XML-attribute forms of toXmlAttributes. */
	public String toXMLAttributes() { return toXmlAttributes(); }

	public String getXMLAttributes() { return toXmlAttributes(); }

	public String getXmlAttributes() { return toXmlAttributes(); }

	/**
	 * The attributes after one space: the error replies of the web servers append this to the
	 * element name, or drop its first character and its closing quote to append detail text.
	 */
	public String getMessage() { return " " + toXmlAttributes(); }

	public String getDefaultText() { return getMessage(); }

}
