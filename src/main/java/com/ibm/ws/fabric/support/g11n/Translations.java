package com.ibm.ws.fabric.support.g11n;

/**
 * Hands out messages of one resource bundle.
 */
public class Translations {
	private final String _bundleName;

	/**
	 * @param bundleName the base name of the resource bundle
	 */
	public Translations(String bundleName) {
		_bundleName = bundleName;
	}

	/**
	 * @param key the message key
	 * @return a new message for the key, to which arguments may be added
	 */
	public MLMessage getMLMessage(String key) {
		return new MLMessage(_bundleName, key);
	}
}
