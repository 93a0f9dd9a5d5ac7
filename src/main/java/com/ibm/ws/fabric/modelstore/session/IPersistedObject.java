package com.ibm.ws.fabric.modelstore.session;

import com.galvofen.wsf.support.uri.CUri;

/**
 * The persistence view of a session instance.
 */
public interface IPersistedObject {
	/** @return the id of the instance */
	CUri getObjectId();

	/** @return true when the instance is not in the store yet and the commit will create it */
	boolean isCreating();
}
