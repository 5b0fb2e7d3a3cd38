package com.sollavik.focus.exceptions;

/**
 * Signals that an IPP request was handed to an operation class that does not handle its operation
 * id. Unchecked.
 */
public class WrongIPPOperationException extends RuntimeException {

	/**
	 * Creates a WrongIPPOperationException.
	 */
	public WrongIPPOperationException() {
		// No message; the exception's type alone names the fault.
		super();
	}
}
