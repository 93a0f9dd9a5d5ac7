package com.ibm.tyto.governance.impl;

import com.ibm.ws.fabric.modelstore.session.IPersistedInternal;
import com.galvofen.framework.triples.TripleStore;
import com.galvofen.wsf.modelstore.InstanceAccess;
import com.galvofen.wsf.support.uri.CUri;

/**
 * A change record held in a session: it tracks a top-level object's changes in a change set since
 * a base version, or carries a change submission id.
 */
public class ChangeRecordImpl {
	private final IPersistedInternal _thing;
	private final TripleStore _wts;

	private ChangeRecordImpl(IPersistedInternal thing, TripleStore wts) {
		_thing = thing;
		_wts = wts;
	}

	/**
	 * Creates a change record in the session.
	 */
	public static ChangeRecordImpl create(InstanceAccess session, TripleStore wts) {
		return new ChangeRecordImpl(Things.create(session, "record-", ChangeSetOntology.CHANGE_RECORD_TYPE), wts);
	}

	/**
	 * @param submissionId the id of the change submission
	 */
	public void setChangeSubmissionId(String submissionId) {
		Things.set(_thing, ChangeSetOntology.CHANGE_SUBMISSION_ID, submissionId);
	}

	/**
	 * Makes this record track the object's changes in the change set from the working store's
	 * current version on.
	 */
	public void track(CUri changeSetId, CUri topLevelObject) {
		Things.set(_thing, ChangeSetOntology.BELONGS_IN_PROPERTY, changeSetId);
		Things.set(_thing, ChangeSetOntology.TOP_LEVEL_CURI_PROPERTY, topLevelObject);
		Things.set(_thing, ChangeSetOntology.BASE_VERSION_PROPERTY, Long.valueOf(_wts.getCurrentVersion()));
	}
}
