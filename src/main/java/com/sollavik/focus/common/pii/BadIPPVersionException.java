package com.sollavik.focus.common.pii;

/**
 * Exception that can occur when negotiated a version of IPP unsuccessfully.
 */
public class BadIPPVersionException extends PIIException {

	/**
	 * Constructs a new exception with null as its detail message.
	 */
	public BadIPPVersionException() {
		super();
	}

	/**
	 * Constructs a new exception with the specified detail message.
	 * 
	 * @param message
	 *            The detail message.
	 */
	public BadIPPVersionException(String message) {
		// The message is passed unchanged to PIIException.
		super(message);
	}
}
