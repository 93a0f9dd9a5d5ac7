package com.ibm.ws.fabric.modelstore.session;

import com.galvofen.wsf.model.IThing;
import com.galvofen.wsf.modelstore.metadata.IMetadataView;

import java.net.URI;

/**
 * The type every session instance has: its properties are read and written by property URI.
 */
public interface IPersistedInternal extends IThing, IPersistedObject, IMetadataView {
	/**
	 * @param property a property URI
	 * @return null, the single value of a functional property, or a Collection of values;
	 *         values of object properties are IThings of the same session
	 */
	Object getProperty(URI property);

	/**
	 * Replaces every value of a property.
	 *
	 * @param property a property URI
	 * @param value null (no value), one value or a Collection of values; an IThing, CUri or URI
	 *        is stored as a reference
	 */
	void setProperty(URI property, Object value);

	/** @return true while the instance is being deleted and until the commit removes it */
	boolean isDeleting();

	/** Deletes the instance and, through the session, what it contains. */
	void delete();
}
