package com.ibm.tyto.governance.impl;

/**
 * Type and property URIs of the change sets, history entries and change records kept in the
 * working store.
 */
public final class ChangeSetOntology {

	/** Namespace of the governance types and properties. */
	public static final String NS = "http://www.ibm.com/xmlns/prod/websphere/repository/governance#";

	/** Namespace of the change sets, history entries and records minted by the journal. */
	public static final String INSTANCE_NS = "http://www.ibm.com/xmlns/prod/websphere/repository/governance-inst#";

	/** Type of a change set. */
	public static final String CHANGE_SET_TYPE = NS + "ChangeSet";

	/** Type of a history entry. */
	public static final String CHANGE_HISTORY_TYPE = NS + "ChangeHistory";

	/** Type of a change record. */
	public static final String CHANGE_RECORD_TYPE = NS + "ChangeRecord";

	/** State of a change set, one xsd:string value. */
	public static final String CHANGE_SET_STATE_PROPERTY = NS + "state";

	/** Links a change set to one of its history entries. */
	public static final String HAS_HISTORY_PROPERTY = NS + "hasHistory";

	/** Action of a history entry. */
	public static final String ACTION_PROPERTY = NS + "action";

	/** Comment of a history entry. */
	public static final String COMMENT_PROPERTY = NS + "comment";

	/** User who created a history entry. */
	public static final String CREATED_BY_PROPERTY = NS + "createdBy";

	/** Links a change record to the change set it belongs in. */
	public static final String BELONGS_IN_PROPERTY = NS + "belongsIn";

	/** The top-level object whose changes a change record tracks. */
	public static final String TOP_LEVEL_CURI_PROPERTY = NS + "topLevelObject";

	/** Working store version before the first change a change record tracks. */
	public static final String BASE_VERSION_PROPERTY = NS + "baseVersion";

	/** Links a change record to a record that carries a submission id. */
	public static final String TRACKS_CHANGES_IN_PROPERTY = NS + "tracksChangesIn";

	/** Id of the change submission a record belongs to. */
	public static final String CHANGE_SUBMISSION_ID = NS + "changeSubmissionId";

	private ChangeSetOntology() {
	}
}
