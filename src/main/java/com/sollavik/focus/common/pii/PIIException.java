package com.sollavik.focus.common.pii;

/**
 * Signals an exception that occurs during processing of data by the 'pii' package or
 * subpackages.
 */
public class PIIException extends Exception {

	/**
	 * Creates a PIIException object.
	 */
	public PIIException() {
		// Carries no message or cause.
		super();
	}

	/**
	 * Creates a PIIException object using the specified detailed message.
	 * 
	 * @param message
	 *           Detailed exception message.
	 */
	public PIIException(String message) {
		// The message is returned by getMessage().
		super(message);
	}
}
