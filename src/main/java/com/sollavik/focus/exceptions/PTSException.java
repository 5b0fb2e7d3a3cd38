package com.sollavik.focus.exceptions;

/**
 * Signals a failed transaction with the Printer Target System (PTS).
 */
public class PTSException extends Exception {

	/**
	 * Creates a PTSException with the specified detail message.
	 * 
	 * @param message
	 *           Detailed exception message.
	 */
	public PTSException(String message) {
		// Checked, so callers must catch or declare it.
		super(message);
	}
}
