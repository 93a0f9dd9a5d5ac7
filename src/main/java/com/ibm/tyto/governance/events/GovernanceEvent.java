package com.ibm.tyto.governance.events;

import com.ibm.tyto.governance.ChangeSet;
import com.ibm.tyto.governance.GovernedAccess;
import com.galvofen.wsf.modelstore.GovernedCommitInfo;

import java.util.EventObject;

/**
 * Tells that a governed commit has been applied to the working store.
 */
public class GovernanceEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	private final transient ChangeSet _changeSet;
	private final transient GovernedCommitInfo _info;

	/**
	 * @param source the governed access of the working store
	 * @param changeSet the change set the commit was journaled in, or null
	 * @param info the commit info the caller passed in, or null
	 */
	public GovernanceEvent(GovernedAccess source, ChangeSet changeSet, GovernedCommitInfo info) {
		super(source);
		_changeSet = changeSet;
		_info = info;
	}

	/**
	 * @return the change set the commit was journaled in, or null
	 */
	public ChangeSet getChangeSet() {
		return _changeSet;
	}

	/**
	 * @return the commit info the caller passed in, or null
	 */
	public GovernedCommitInfo getCommitInfo() {
		return _info;
	}
}
