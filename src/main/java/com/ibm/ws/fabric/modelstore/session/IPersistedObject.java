package com.ibm.ws.fabric.modelstore.session;

import com.galvofen.wsf.support.uri.CUri;

import java.util.Date;

/**
 * The persistence view of a session instance.
 */
public interface IPersistedObject {
	/** @return the id of the instance */
	CUri getObjectId();

	/** @return true when the instance is not in the store yet and the commit will create it */
	boolean isCreating();

	/** @return when the store at the session version first held the instance, or null */
	Date getCreatedDate();

	/** @return when the store at the session version last changed the instance, or null */
	Date getModifiedDate();
}
