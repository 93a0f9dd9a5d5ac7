package com.ibm.tyto.governance.impl;

import com.ibm.ws.fabric.modelstore.session.IPersistedInternal;
import com.galvofen.wsf.model.IThing;
import com.galvofen.wsf.modelstore.InstanceAccess;
import com.galvofen.wsf.support.uri.CUri;
import com.galvofen.wsf.support.uri.UUIDGenerator;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;

/**
 * Reads and writes the governance instances held in a session.
 */
final class Things {

	private Things() {
	}

	/**
	 * @return a new instance of the type, with a fresh URI, created in the session
	 */
	static IPersistedInternal create(InstanceAccess session, String localPrefix, String type) {
		final CUri id = CUri.create(ChangeSetOntology.INSTANCE_NS + localPrefix + UUIDGenerator.generate());
		return (IPersistedInternal) session.createCreateOperation(id).setOntType(CUri.create(type)).create();
	}

	/**
	 * @return the values of the property, none when it has none
	 */
	@SuppressWarnings("unchecked")
	static Collection<Object> values(IPersistedInternal thing, String property) {
		final Object value = thing.getProperty(URI.create(property));
		if (value instanceof Collection) {
			return (Collection<Object>) value;
		}
		return null == value ? Collections.emptyList() : Collections.singletonList(value);
	}

	/**
	 * @return the text of the property's first value, or null when it has none
	 */
	static String text(IPersistedInternal thing, String property) {
		final Collection<Object> values = values(thing, property);
		return values.isEmpty() ? null : asText(values.iterator().next());
	}

	/**
	 * @return the text of a value; the URI of an instance
	 */
	static String asText(Object value) {
		return value instanceof IThing ? ((IThing) value).getURI().toString() : value.toString();
	}

	/**
	 * Replaces the values of the property.
	 */
	static void set(IPersistedInternal thing, String property, Object value) {
		thing.setProperty(URI.create(property), value);
	}
}
