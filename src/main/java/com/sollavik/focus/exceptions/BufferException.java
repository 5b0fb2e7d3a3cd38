package com.sollavik.focus.exceptions;

/**
 * Signals bad input to a byte buffer.
 */
public class BufferException extends Exception {

	/**
	 * Creates a BufferException with the specified detail message.
	 * 
	 * @param message
	 *           Detailed exception message.
	 */
	public BufferException(String message) {
		// Checked, so callers must catch or declare it.
		super(message);
	}
}
