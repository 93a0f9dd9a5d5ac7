package com.ibm.tyto.journal;

import com.ibm.tyto.governance.ChangeSet;
import com.ibm.tyto.governance.impl.ChangeRecordImpl;
import com.ibm.tyto.governance.impl.ChangeSetImpl;
import com.ibm.tyto.governance.impl.ChangeSetOntology;
import com.ibm.tyto.query.model.OneOfConstraint;
import com.ibm.tyto.query.model.QueryArc;
import com.ibm.tyto.query.model.TripleQuery;
import com.ibm.tyto.query.result.TripleResultSet;
import com.galvofen.framework.model.changes.ChangeOperation;
import com.galvofen.framework.model.changes.ModelChanges;
import com.galvofen.framework.triples.TripleStore;
import com.galvofen.wsf.modelstore.DocumentAccess;
import com.galvofen.wsf.modelstore.GovernedCommitInfo;
import com.galvofen.wsf.modelstore.InstanceAccess;
import com.galvofen.wsf.modelstore.SessionMode;
import com.galvofen.wsf.modelstore.typefamily.GenericInterfaceFamily;
import com.galvofen.wsf.support.uri.CUri;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Journals governed commits on the working store: each object a commit touches is tracked by a
 * change record in the active DRAFT change set of the object, or of the commit.
 */
public class JournalAccessImpl implements JournalAccess {
	private static final String ANY_URI = "http://www.w3.org/2001/XMLSchema#anyURI";

	private final TripleStore _wts;
	private final DocumentAccess _workingDocAccess;

	/**
	 * @param wts the working store
	 * @param workingDocAccess the document access over the working store
	 */
	public JournalAccessImpl(TripleStore wts, DocumentAccess workingDocAccess) {
		_wts = wts;
		_workingDocAccess = workingDocAccess;
	}

	/**
	 * Adds the journal records of the session's changes to the session.
	 *
	 * @return the change set the changes go into, or null when the session has no changes
	 * @throws IllegalStateException if a changed object is locked by another change set
	 */
	public ChangeSet augment(InstanceAccess session, GovernedCommitInfo info) {
		return augment(session, session.asModelChanges(), info);
	}

	/**
	 * Adds the journal records of the changes to the changes.
	 *
	 * @return the change set the changes go into, or null when there are no changes
	 * @throws IllegalStateException if a changed object is locked by another change set
	 */
	public ChangeSet augment(ModelChanges changes, GovernedCommitInfo info) {
		if (changes.isEmpty()) {
			return null;
		}
		final InstanceAccess scratch = currentSession();
		final ChangeSet changeSet = augment(scratch, changes, info);
		changes.addAllOperations(scratch.asModelChanges().getOperations());
		return changeSet;
	}

	private ChangeSet augment(InstanceAccess session, ModelChanges changes, GovernedCommitInfo info) {
		if (changes.isEmpty()) {
			return null;
		}
		final Set<CUri> subjects = new LinkedHashSet<CUri>();
		for (ChangeOperation operation : changes.getOperations()) {
			subjects.add(operation.getSubject());
		}
		// A commit goes into the change set it names, else into the one its objects are in.
		String changeSetId = null == info || null == info.getChangeSet() ? null : info.getChangeSet().getId();
		final Set<CUri> untracked = new LinkedHashSet<CUri>();
		for (CUri subject : subjects) {
			final String active = activeChangeSet(subject);
			if (null == active) {
				untracked.add(subject);
			} else if (null == changeSetId || changeSetId.equals(active)) {
				changeSetId = active;
			} else {
				throw new IllegalStateException(subject + " is locked by change set " + active);
			}
		}

		final ChangeSet changeSet;
		if (null == changeSetId) {
			changeSet = ChangeSet.create(session, _wts);
		} else {
			// loaded at the current version: the session may have read before the change set existed
			final ChangeSetImpl loaded = ChangeSetImpl.load(changeSetId, currentSession(), _wts);
			if (!ChangeSet.Status.DRAFT.equals(loaded.getCurrentState())) {
				throw new IllegalStateException(loaded + " is not in the DRAFT state; its objects are locked.");
			}
			changeSet = loaded;
		}
		for (CUri subject : untracked) {
			ChangeRecordImpl.create(session, _wts).track(CUri.create(changeSet.getId()), subject);
		}
		return changeSet;
	}

	private InstanceAccess currentSession() {
		return _workingDocAccess.asModelAccess().createSession(-1L, SessionMode.READ_WRITE_SESSION,
				new GenericInterfaceFamily());
	}

	/**
	 * @return the id of the active change set tracking the object, or null if there is none
	 */
	private String activeChangeSet(CUri topLevelObject) {
		final TripleQuery query = new TripleQuery();
		final QueryArc state = query.arc("cs", "state", "active-states");
		final QueryArc belongsIn = query.arc("cr", "grouped-in", "cs");
		final QueryArc changeOf = query.arc("cr", "change-of", "tlo");
		state.getPredicate().setExact(ANY_URI, ChangeSetOntology.CHANGE_SET_STATE_PROPERTY);
		state.getObject().setConstraint(new OneOfConstraint("http://www.w3.org/2001/XMLSchema#string",
				ChangeSet.Status.DRAFT.getOntologyValue(), ChangeSet.Status.PENDING.getOntologyValue(),
				ChangeSet.Status.APPROVED.getOntologyValue()));
		belongsIn.getPredicate().setExact(ANY_URI, ChangeSetOntology.BELONGS_IN_PROPERTY);
		changeOf.getPredicate().setExact(ANY_URI, ChangeSetOntology.TOP_LEVEL_CURI_PROPERTY);
		changeOf.getObject().setExact(ANY_URI, topLevelObject);
		query.setEffectiveAt(_wts.getCurrentVersion());
		query.addResult("cs");

		final TripleResultSet results = _wts.resultsForQuery(query);
		return results.next() ? results.getLexical(1) : null;
	}
}
