package com.ibm.ws.fabric.modelstore.session.instances.raw;

import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * The stored properties of one instance at one version.
 */
public final class RawObject {
	private final Map<CUri, Set<TypedLexicalValue>> _properties;

	private RawObject(Map<CUri, Set<TypedLexicalValue>> properties) {
		_properties = properties;
	}

	/**
	 * @param id the instance id (not kept)
	 * @param props property to values; null means none
	 * @return the raw object
	 */
	public static RawObject create(CUri id, Map<CUri, Set<TypedLexicalValue>> props) {
		return new RawObject(null == props ? Collections.<CUri, Set<TypedLexicalValue>>emptyMap() : props);
	}

	/** @return property to values */
	public Map<CUri, Set<TypedLexicalValue>> getProperties() {
		return _properties;
	}

	/** @return true when the store does not hold the instance */
	public boolean isEmpty() {
		return _properties.isEmpty();
	}
}
