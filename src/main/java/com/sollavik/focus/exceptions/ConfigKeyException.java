package com.sollavik.focus.exceptions;

/**
 * Signals that a config key's stored value does not have the type asked for. Unchecked, since the
 * ConfigSettings getters declare it but many callers do not catch it.
 */
public class ConfigKeyException extends RuntimeException {

	/**
	 * Creates a ConfigKeyException with the specified detail message.
	 * 
	 * @param message
	 *           Detailed exception message.
	 */
	public ConfigKeyException(String message) {
		// Keeps only the message; no cause is chained.
		super(message);
	}
}
