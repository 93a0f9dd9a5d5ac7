package com.galvofen.wsf.support.uri;

import com.galvofen.wsf.support.types.CouldNotConvertException;

import java.net.URI;

/**
 * URI helpers.
 */
public final class URIs {

	private URIs() {
	}

	/**
	 * @param uri a URI reference
	 * @return its namespace: the text up to and including the last '#', or else the last '/'
	 * @throws CouldNotConvertException when the URI has neither
	 */
	public static String getNamespace(URI uri) throws CouldNotConvertException {
		String namespace = CUri.create(uri).getNamespaceUri().toString();
		if (namespace.isEmpty()) {
			throw new CouldNotConvertException("No namespace in URI " + uri);
		}
		return namespace;
	}
}
