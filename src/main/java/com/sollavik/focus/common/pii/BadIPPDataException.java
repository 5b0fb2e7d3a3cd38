package com.sollavik.focus.common.pii;

/**
 * Exception that can occur when IPP data is invalid.
 */
public class BadIPPDataException extends PIIException {

	/**
	 * Constructs a new exception with null as its detail message.
	 */
	public BadIPPDataException() {
		super();
	}

	/**
	 * Constructs a new exception with the specified detail message.
	 * 
	 * @param message
	 *            The detail message.
	 */
	public BadIPPDataException(String message) {
		// The message is passed unchanged to PIIException.
		super(message);
	}
}
