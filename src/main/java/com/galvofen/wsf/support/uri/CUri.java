package com.galvofen.wsf.support.uri;

import java.io.Serializable;
import java.net.URI;

/**
 * An immutable, canonical URI reference, usable as a map key and compared by its text.
 */
public final class CUri implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String _uri;

	private CUri(String uri) {
		if (null == uri) {
			throw new IllegalArgumentException("null URI");
		}
		_uri = uri;
	}

	/**
	 * @param uri the URI text
	 * @return the CUri for the text
	 */
	public static CUri create(String uri) {
		return new CUri(uri);
	}

	/**
	 * @param uri a URI
	 * @return the CUri for the URI's text
	 */
	public static CUri create(URI uri) {
		return new CUri(uri.toString());
	}

	/**
	 * @return this reference as a java.net.URI
	 */
	public URI asUri() {
		return URI.create(_uri);
	}

	/**
	 * @return the namespace: the text up to and including the last '#', or else the last '/'
	 */
	public CUri getNamespaceUri() {
		int i = _uri.lastIndexOf('#');
		if (i < 0) {
			i = _uri.lastIndexOf('/');
		}
		return new CUri(_uri.substring(0, i + 1));
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CUri && _uri.equals(((CUri) o)._uri);
	}

	@Override
	public int hashCode() {
		return _uri.hashCode();
	}

	@Override
	public String toString() {
		return _uri;
	}
}
