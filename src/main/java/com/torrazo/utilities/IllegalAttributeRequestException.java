package com.torrazo.utilities;

/**
 * This class implements an exception thrown when an attribute value is not in an expected format.
 *
 */
public class IllegalAttributeRequestException extends RuntimeException {

	/**
	 * Unchecked, so callers need not declare it.
	 */
	public IllegalAttributeRequestException (final String message) {
		super(message);
	}

}
