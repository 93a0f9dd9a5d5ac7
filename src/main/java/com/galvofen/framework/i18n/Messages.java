package com.galvofen.framework.i18n;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Plain messages of the model framework.
 */
public final class Messages {
	private static final String BUNDLE_NAME = "com.galvofen.framework.i18n.Messages";

	private Messages() {
	}

	/**
	 * @param key the message key
	 * @return the message, or the key when the bundle has none
	 */
	public static String getString(String key) {
		try {
			return ResourceBundle.getBundle(BUNDLE_NAME).getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}
