package com.sollavik.focus.common.pii;

/**
 * Exception that can occur in com.sollavik.focus.common.pii.Attribute.
 */
public class AttributeException extends com.sollavik.focus.common.pii.PIIException {

	/**
	 * Constructs a new exception with null as its detail message.
	 */
	public AttributeException() {
		// No detail message is set.
		super();
	}

	/**
	 * Constructs a new exception with the specified detail message.
	 * 
	 * @param message
	 *            The detail message.
	 */
	public AttributeException(String message) {
		// The message is passed unchanged to PIIException.
		super(message);
	}
}
