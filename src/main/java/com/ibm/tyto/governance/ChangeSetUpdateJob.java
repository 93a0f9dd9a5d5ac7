package com.ibm.tyto.governance;

import com.galvofen.wsf.modelstore.InstanceAccess;

/**
 * Edits a change set inside the session that loaded it; the edits are applied afterwards.
 */
public interface ChangeSetUpdateJob {

	/**
	 * @param changeSet the change set, loaded in session
	 * @param session the session whose changes are applied after this call
	 */
	void update(ChangeSet changeSet, InstanceAccess session);
}
