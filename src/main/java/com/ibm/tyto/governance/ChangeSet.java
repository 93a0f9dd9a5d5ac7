package com.ibm.tyto.governance;

import com.ibm.tyto.governance.impl.ChangeSetImpl;
import com.ibm.tyto.governance.impl.ChangeSetOntology;
import com.ibm.tyto.query.model.QueryArc;
import com.ibm.tyto.query.model.TripleQuery;
import com.ibm.tyto.query.result.TripleResultSet;
import com.galvofen.framework.triples.TripleStore;
import com.galvofen.wsf.modelstore.InstanceAccess;
import com.galvofen.wsf.support.uri.CUri;

/**
 * A change set: the governed changes to a group of top-level objects in the working store, which
 * are reviewed and then published to the runtime store or cancelled.
 */
public abstract class ChangeSet {

	/**
	 * The states of a change set. DRAFT, PENDING and APPROVED are active.
	 */
	public enum Status {
		DRAFT, PENDING, APPROVED, CANCELLED, PUBLISHED;

		/**
		 * @return the xsd:string value that stands for the state in the store
		 */
		public String getOntologyValue() {
			return name();
		}

		/**
		 * @param ontologyValue a value of {@link #getOntologyValue()}
		 * @return the state it stands for
		 * @throws IllegalArgumentException if it stands for none
		 */
		public static Status toStatus(String ontologyValue) {
			for (Status status : values()) {
				if (status.getOntologyValue().equals(ontologyValue)) {
					return status;
				}
			}
			throw new IllegalArgumentException("Not a change set state: " + ontologyValue);
		}
	}

	private static final String ANY_URI = "http://www.w3.org/2001/XMLSchema#anyURI";

	private final CUri _id;

	protected ChangeSet(CUri id) {
		_id = id;
	}

	/**
	 * Creates a DRAFT change set in the session; it is stored when the session's changes are.
	 */
	public static ChangeSet create(InstanceAccess session, TripleStore wts) {
		return ChangeSetImpl.create(session, wts);
	}

	/**
	 * Loads a stored change set into the session.
	 *
	 * @throws com.galvofen.framework.model.NotFoundException if there is none with the id
	 */
	public static ChangeSet loadById(String changeSetId, InstanceAccess session, TripleStore wts) {
		return ChangeSetImpl.load(changeSetId, session, wts);
	}

	/**
	 * Loads the change set that holds a change submission into the session.
	 *
	 * @return the change set, or null if no change set holds the submission
	 */
	public static ChangeSet getChangeSetForChangeSubmissionId(String submissionId,
			InstanceAccess session, TripleStore wts) {
		final TripleQuery query = new TripleQuery();
		final QueryArc belongsIn = query.arc("change", "belongs-in", "cs");
		final QueryArc tracks = query.arc("change", "tracks", "record");
		final QueryArc submission = query.arc("record", "submission", "id");
		belongsIn.getPredicate().setExact(ANY_URI, ChangeSetOntology.BELONGS_IN_PROPERTY);
		tracks.getPredicate().setExact(ANY_URI, ChangeSetOntology.TRACKS_CHANGES_IN_PROPERTY);
		submission.getPredicate().setExact(ANY_URI, ChangeSetOntology.CHANGE_SUBMISSION_ID);
		submission.getObject().setExact("http://www.w3.org/2001/XMLSchema#string", submissionId);
		query.setEffectiveAt(wts.getCurrentVersion());
		query.addResult("cs");

		final TripleResultSet results = wts.resultsForQuery(query);
		if (!results.next()) {
			return null;
		}
		return loadById(results.getLexical(1), session, wts);
	}

	/**
	 * @return the change set's id, the text of its URI
	 */
	public String getId() {
		return _id.toString();
	}

	@Override
	public String toString() {
		return "ChangeSet(" + _id + ")";
	}
}
