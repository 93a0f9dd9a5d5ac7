package com.ibm.ws.fabric.modelstore.session.instances;

import com.ibm.ws.fabric.modelstore.session.impl.DefaultInstanceEventListener;
import com.ibm.ws.fabric.modelstore.session.impl.TypesTransformImpl;
import com.ibm.ws.fabric.modelstore.session.providers.ThingManager;

/**
 * What the instances of one session share: the session's instance lookup, the value conversion
 * and the listener told of deletions.
 */
public final class SimplePersistenceHost {
	private final ThingManager _things;
	private final TypesTransformImpl _transform;
	private final DefaultInstanceEventListener _listener;

	/**
	 * @param things gives the session's instance for an id
	 * @param transform converts values
	 * @param listener is told of deletions
	 */
	public SimplePersistenceHost(ThingManager things, TypesTransformImpl transform,
			DefaultInstanceEventListener listener) {
		_things = things;
		_transform = transform;
		_listener = listener;
	}

	/** @return the session's instance lookup */
	public ThingManager getThingManager() {
		return _things;
	}

	/** @return the value conversion */
	public TypesTransformImpl getTransform() {
		return _transform;
	}

	/** @return the listener told of deletions */
	public DefaultInstanceEventListener getListener() {
		return _listener;
	}
}
