package com.ibm.tyto.governance.impl;

import com.ibm.tyto.governance.ChangeHistory;
import com.ibm.ws.fabric.modelstore.session.IPersistedInternal;
import com.galvofen.wsf.modelstore.InstanceAccess;
import com.galvofen.wsf.support.uri.CUri;

/**
 * A history entry held in a session.
 */
public class ChangeHistoryImpl implements ChangeHistory {
	private final IPersistedInternal _thing;

	private ChangeHistoryImpl(IPersistedInternal thing) {
		_thing = thing;
	}

	/**
	 * Creates a history entry in the session; {@link ChangeSetImpl#addChangeHistory} links it to
	 * the change set.
	 */
	public static ChangeHistoryImpl create(String changeSetId, InstanceAccess session) {
		return new ChangeHistoryImpl(Things.create(session, "history-",
				ChangeSetOntology.CHANGE_HISTORY_TYPE));
	}

	/**
	 * @return the entry's id
	 */
	public CUri getId() {
		return CUri.create(_thing.getURI());
	}

	/**
	 * @param action the action the entry records
	 */
	public void setChangeSetAction(ChangeSetAction action) {
		Things.set(_thing, ChangeSetOntology.ACTION_PROPERTY, action.name());
	}

	/**
	 * @param comment a comment on the action
	 */
	public void setComment(String comment) {
		Things.set(_thing, ChangeSetOntology.COMMENT_PROPERTY, comment);
	}

	/**
	 * @param user the user who performed the action
	 */
	public void setCreatedBy(String user) {
		Things.set(_thing, ChangeSetOntology.CREATED_BY_PROPERTY, user);
	}
}
