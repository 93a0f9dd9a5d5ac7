package com.galvofen.wsf.support.uri;

import java.util.UUID;

/**
 * Generates unique identifiers.
 */
public final class UUIDGenerator {

	private UUIDGenerator() {
	}

	/**
	 * @return a new random UUID in its text form
	 */
	public static String generate() {
		return UUID.randomUUID().toString();
	}
}
