package com.galvofen.wsf.support.types;

/**
 * Thrown when a value cannot be converted into the form asked for.
 */
public class CouldNotConvertException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * @param message what could not be converted
	 */
	public CouldNotConvertException(String message) {
		super(message);
	}
}
