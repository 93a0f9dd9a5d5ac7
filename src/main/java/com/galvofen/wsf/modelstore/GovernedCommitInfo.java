package com.galvofen.wsf.modelstore;

import com.ibm.tyto.governance.ChangeSet;

/**
 * The result of a governed commit: the change set that journals it and the new version.
 */
public final class GovernedCommitInfo {
	private final ChangeSet _changeSet;
	private final long _version;

	private GovernedCommitInfo(ChangeSet changeSet, long version) {
		_changeSet = changeSet;
		_version = version;
	}

	/**
	 * @param changeSet the change set, possibly null
	 * @param version the version the commit made
	 * @return the info
	 */
	public static GovernedCommitInfo fromChangeSet(ChangeSet changeSet, long version) {
		return new GovernedCommitInfo(changeSet, version);
	}

	/** @return the change set, possibly null */
	public ChangeSet getChangeSet() {
		return _changeSet;
	}

	/** @return the version the commit made */
	public long getVersion() {
		return _version;
	}
}
