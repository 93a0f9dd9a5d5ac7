package com.ibm.ws.fabric.modelstore.session.impl;

import com.ibm.ws.fabric.modelstore.session.IPersistedInternal;
import com.ibm.ws.fabric.modelstore.session.IPersistedObject;
import com.ibm.ws.fabric.modelstore.session.providers.MetadataForInstanceAccess;

/**
 * Reacts to changes of a session's instances: deleting an instance deletes what it contains.
 */
public final class DefaultInstanceEventListener {
	private final InstanceAccessImpl _session;

	private DefaultInstanceEventListener(InstanceAccessImpl session) {
		_session = session;
	}

	/**
	 * @param ia the session (still under construction: it is not called back here)
	 * @param md the session's metadata (containment is read through the session)
	 * @return the listener
	 */
	public static DefaultInstanceEventListener create(InstanceAccessImpl ia, MetadataForInstanceAccess md) {
		return new DefaultInstanceEventListener(ia);
	}

	/**
	 * Deletes the contained objects of an instance that has just been marked deleted. A child
	 * already being deleted is not returned by the session, which ends cycles.
	 *
	 * @param deleted the deleted instance
	 */
	public void deleted(IPersistedObject deleted) {
		for (IPersistedInternal child : _session.getContainedObjects(deleted)) {
			child.delete();
		}
	}
}
