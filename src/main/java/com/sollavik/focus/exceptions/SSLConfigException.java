package com.sollavik.focus.exceptions;

/**
 * Signals that the web server's SSL configuration could not be set up.
 */
public class SSLConfigException extends Exception {

	/**
	 * Creates a SSLConfigException with the specified detail message.
	 * 
	 * @param message
	 *           Detailed exception message.
	 */
	public SSLConfigException(String message) {
		// Checked, so callers must catch or declare it.
		super(message);
	}
}
