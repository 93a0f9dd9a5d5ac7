package com.ibm.ws.fabric.support.g11n;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A message of a resource bundle with its arguments, formatted by toString().
 */
public class MLMessage {
	private final String _bundleName;
	private final String _key;
	private final List<Object> _args = new ArrayList<Object>();

	MLMessage(String bundleName, String key) {
		_bundleName = bundleName;
		_key = key;
	}

	/**
	 * @param arg the next argument, {0} first
	 * @return this message
	 */
	public MLMessage addArgument(Object arg) {
		_args.add(arg);
		return this;
	}

	@Override
	public String toString() {
		String pattern;
		try {
			pattern = ResourceBundle.getBundle(_bundleName).getString(_key);
		} catch (MissingResourceException e) {
			return _key + _args;
		}
		return MessageFormat.format(pattern, _args.toArray());
	}
}
