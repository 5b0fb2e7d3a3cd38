package com.sollavik.focus.common.pii;

/**
 * Exception that can occur in com.sollavik.focus.common.pii.AttributeGroup.
 */
public class AttributeGroupException extends PIIException {

	/**
	 * Constructs a new exception with null as its detail message.
	 */
	public AttributeGroupException() {
		super();
	}

	/**
	 * Constructs a new exception with the specified detail message.
	 * 
	 * @param message
	 *            The detail message.
	 */
	public AttributeGroupException(String message) {
		// The message is passed unchanged to PIIException.
		super(message);
	}
}
