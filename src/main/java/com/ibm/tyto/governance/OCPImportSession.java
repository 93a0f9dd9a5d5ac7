package com.ibm.tyto.governance;

import com.galvofen.wsf.modelstore.InstanceAccess;
import com.galvofen.wsf.support.uri.CUri;

import java.util.Collection;

/**
 * A unit of import work on a store that can be rolled back to where it started.
 */
public interface OCPImportSession {

	/**
	 * Starts the work.
	 * @return the store version at the start
	 */
	Long start();

	/**
	 * Returns the store to the version at the start.
	 */
	void rollback();

	/**
	 * @param label a label for the change
	 */
	void setChangeLabel(String label);

	/**
	 * @param lockedObjects objects the work locks
	 */
	void setLockedObjects(Collection<CUri> lockedObjects);

	/**
	 * @param userid the user doing the work
	 */
	void setUserId(String userid);

	/**
	 * @param ontologyUri an ontology the work changes
	 */
	void addAffectedOntology(CUri ontologyUri);

	/**
	 * @return a new read-write session on the store
	 */
	InstanceAccess session();
}
