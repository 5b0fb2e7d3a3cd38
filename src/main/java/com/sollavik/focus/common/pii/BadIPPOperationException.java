package com.sollavik.focus.common.pii;

/**
 * Exception that can occur when the requested operation is not supported.
 */
public class BadIPPOperationException extends PIIException {

	/**
	 * Constructs a new BadIPPOperationException with null as its detail message.
	 */
	public BadIPPOperationException() {
		super();
	}

	/**
	 * Constructs a new BadIPPOperationException with the specified detail message.
	 *
	 * @param message The detail message.
	 */
	public BadIPPOperationException(String message) {
		// The message is passed unchanged to PIIException.
		super(message);
	}
}
