package com.galvofen.wsf.modelstore;

import com.galvofen.framework.model.ModelQuery;
import com.galvofen.framework.model.changes.ModelChanges;
import com.galvofen.wsf.model.IThing;
import com.galvofen.wsf.support.uri.CUri;
import com.ibm.ws.fabric.modelstore.session.IPersistedInternal;

import java.util.List;

/**
 * A session on a model store: it loads, creates, changes and deletes instances at one version
 * and commits the changes as one new version.
 */
public interface InstanceAccess {
	/** @return the pending changes of this session */
	ModelChanges asModelChanges();

	/** @return true when a commit would change the store */
	boolean hasChanges();

	/** Commits the pending changes (through the journal when the store is governed). */
	void commit();

	/**
	 * Commits the pending changes through the journal of a governed store.
	 *
	 * @param info input for the journal, or null
	 * @return the change set and version of the commit; null when there was nothing to commit
	 *         or the store is not governed
	 */
	GovernedCommitInfo governedCommit(GovernedCommitInfo info);

	/** Drops the pending changes; the session is invalid afterwards. */
	void rollback();

	/**
	 * @param thingCUri id of the instance to create
	 * @return an operation that creates it
	 */
	CreateThingOperation createCreateOperation(CUri thingCUri);

	/**
	 * @param thingUri id of the instance to load
	 * @return an operation that loads it
	 */
	LoadThingOperation createLoadOperation(CUri thingUri);

	/**
	 * Loads an instance as owl:Thing; an id the store does not hold gives a new instance.
	 *
	 * @param id the id
	 * @return the session's instance for the id
	 */
	IThing load(CUri id);

	/**
	 * Checks that an instance belongs to this session and may be changed.
	 *
	 * @param thing the instance
	 */
	void save(IThing thing);

	/**
	 * Deletes an instance of this session and what it contains.
	 *
	 * @param thing the instance
	 */
	void delete(IThing thing);

	/**
	 * @param containerId id of a container
	 * @return the instances it contains through the subproperties of base:contains
	 */
	Iterable<IPersistedInternal> getContainedObjects(CUri containerId);

	/**
	 * @param description a description
	 * @param rdqlQuery the RDQL text
	 * @return a query at the session version
	 */
	ModelQuery explicitQuery(String description, String rdqlQuery);

	/**
	 * @param types exactly one result type
	 * @param query the query
	 * @return the results; instance types give instances of this session
	 */
	List find(Class[] types, ModelQuery query);

	/** @return the version this session reads */
	long getSessionVersion();
}
