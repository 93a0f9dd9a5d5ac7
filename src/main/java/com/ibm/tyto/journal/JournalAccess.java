package com.ibm.tyto.journal;

import com.ibm.tyto.governance.ChangeSet;
import com.galvofen.framework.model.changes.ModelChanges;
import com.galvofen.wsf.modelstore.GovernedCommitInfo;
import com.galvofen.wsf.modelstore.InstanceAccess;

/**
 * Records governed commits into change sets. A triple store on which this feature is registered
 * is governed.
 */
public interface JournalAccess {

	/**
	 * Adds the journal records of a governed commit of the session to the session.
	 *
	 * @param session the session being committed
	 * @param info the commit info the caller passed in, or null
	 * @return the change set the commit goes into, or null when there is nothing to commit
	 */
	ChangeSet augment(InstanceAccess session, GovernedCommitInfo info);

	/**
	 * Adds the journal records of governed changes to the changes.
	 *
	 * @param changes the changes being applied
	 * @param info the commit info the caller passed in, or null
	 * @return the change set the changes go into, or null when there is nothing to commit
	 */
	ChangeSet augment(ModelChanges changes, GovernedCommitInfo info);
}
