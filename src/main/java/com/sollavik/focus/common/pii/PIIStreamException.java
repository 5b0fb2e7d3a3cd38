package com.sollavik.focus.common.pii;

/**
 * Signals an exception that occurs during processing of stream data by the 'pii' package or
 * subpackages.
 */
public class PIIStreamException extends PIIException {
	
	/**
	 * Creates a PIIStreamException object.
	 */
	public PIIStreamException() {
		// Carries no message or cause.
		super();
	}

	/**
	 * Creates a PIIStreamException object using the specified detailed message.
	 * 
	 * @param message
	 *           Detailed exception message.
	 */
	public PIIStreamException(String message) {
	   // Being a PIIException, it is caught by handlers for the broader type.
	   super(message);
	}
}
