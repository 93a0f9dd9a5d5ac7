/*
 * Moves change sets through their governance states and answers queries about them against the
 * working and runtime triple stores. Each state change loads the change set into a fresh generic
 * session, checks its current state, sets the new state, and records a change history entry. It
 * then applies the session's model changes to the working store. Publishing also copies the change
 * set's governed triple changes to the runtime store, and cancelling applies undo operations for
 * them. Compound actions run inside the working store's TransactionProvider, so that their steps
 * succeed or fail together.
 */
package com.ibm.tyto.governance;

import com.ibm.tyto.feature.FeatureHome;
import com.ibm.tyto.governance.events.AutoPublishListener;
import com.ibm.tyto.governance.events.GovernanceEventEmitter;
import com.ibm.tyto.governance.impl.ChangeHistoryImpl;
import com.ibm.tyto.governance.impl.ChangeRecordImpl;
import com.ibm.tyto.governance.impl.ChangeSetImpl;
import com.ibm.tyto.governance.impl.ChangeSetOntology;
import com.ibm.tyto.governance.impl.GovernedChanges;
import com.ibm.tyto.journal.JournalAccess;
import com.ibm.tyto.journal.JournalAccessImpl;
import com.ibm.tyto.journal.ModelAccessInternal;
import com.ibm.tyto.query.model.OneOfConstraint;
import com.ibm.tyto.query.model.QueryArc;
import com.ibm.tyto.query.model.RangeConstraint;
import com.ibm.tyto.query.model.TripleQuery;
import com.ibm.tyto.query.result.TripleResultSet;
import com.ibm.tyto.transaction.TransactionProvider;
import com.galvofen.framework.model.ModelQuery;
import com.galvofen.framework.model.changes.ChangeOperation;
import com.galvofen.framework.model.changes.ModelChanges;
import com.galvofen.framework.triples.TripleStore;
import com.galvofen.framework.triples.changes.TripleChanges;
import com.galvofen.wsf.modelstore.DocumentAccess;
import com.galvofen.wsf.modelstore.InstanceAccess;
import com.galvofen.wsf.modelstore.ModelAccess;
import com.galvofen.wsf.modelstore.SessionMode;
import com.galvofen.wsf.modelstore.typefamily.GenericInterfaceFamily;
import com.galvofen.wsf.support.uri.CUri;
import com.galvofen.wsf.triples.store.TripleStoreInternal;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Provides methods for cross-partition operations that interact with the
 * governance (change-set) subsystem.
 */
public final class GovernedAccess extends CrossPartitionImpl implements
		FeatureHome {

	/**
	 * Registers this instance as the GovernedAccess feature on both stores, so code holding either
	 * store can look it up. The journal is registered only on the working store, because it is
	 * built from the working document access.
	 */
	public GovernedAccess(TripleStore wts, TripleStore rts) {
		super(wts, rts);
		registerHost(wts);
		registerJournal(wts, getWorkingDocAccess());
		registerHost(rts);

		final GovernanceEventEmitter gee = new GovernanceEventEmitter();
		registerFeature(GovernanceEventEmitter.class, gee);

		// The emitter is registered as a feature already carrying the auto-publish listener, so
		// every governance event emitted through it reaches that listener.
		gee.register(AutoPublishListener.getInstance());
	}

	/**
	 * The store must be a TripleStoreInternal; any other TripleStore fails the cast with a
	 * ClassCastException.
	 */
	private void registerHost(TripleStore tripleStore) {
		((TripleStoreInternal) tripleStore).registerTripleStoreFeature(
				GovernedAccess.class, this);
	}

	private void registerJournal(TripleStore tripleStore,
			DocumentAccess documentAccess) {
		((TripleStoreInternal) tripleStore).registerTripleStoreFeature(
				JournalAccess.class, new JournalAccessImpl(tripleStore,
						documentAccess));
	}

	public void cancel(final String changeSetId) throws IllegalStateException {
		cancel(changeSetId, null);
	}

	/**
	 * Passes a null submission id, so the change record created by cancelInternal gets no change
	 * submission id.
	 */
	public void cancel(final String changeSetId, final ActionInfo info)
			throws IllegalStateException {
		cancelInternal(changeSetId, info, null);
	}

	public void submit(final String changeSetId) throws IllegalStateException {
		submit(changeSetId, null);
	}

	public void submit(final String changeSetId, final ActionInfo info)
			throws IllegalStateException {
		// Only a DRAFT change set can be submitted; any other state throws IllegalStateException
		// before anything is written.
		alterState(changeSetId, info, ChangeSet.Status.DRAFT,
				ChangeSet.Status.PENDING);
	}

	public void approve(final String changeSetId) throws IllegalStateException {
		approve(changeSetId, null);
	}

	public void approve(final String changeSetId, final ActionInfo info)
			throws IllegalStateException {
		alterState(changeSetId, info, ChangeSet.Status.PENDING,
				ChangeSet.Status.APPROVED);
	}

	/**
	 * Approves and publishes a change set, atomically.
	 */
	public void approveAndPublish(final String changeSetId)
			throws IllegalStateException {
		approveAndPublish(changeSetId, null);
	}

	public void approveAndPublish(final String changeSetId,
			final ActionInfo info) throws IllegalStateException {
		// publish reloads the change set and requires APPROVED, so approve must apply its state
		// change first inside the same transaction; swapping the two calls would always throw.
		final Callable callable = new Callable() {
			public Object call() {
				approve(changeSetId, info);
				publish(changeSetId, info);
				return null;
			}
		};

		doInTransaction(callable);

	}

	/**
	 * Return the change set to draft state.
	 */
	public void defer(final String changeSetId) throws IllegalStateException {
		defer(changeSetId, null);
	}

	public void defer(final String changeSetId, final ActionInfo info)
			throws IllegalStateException {
		// Order matters here: cancelFromStudio ends in cancelInternal, which requires DRAFT, so
		// the APPROVED-to-DRAFT change must be applied first. A deferred change set that came from
		// a studio submission therefore ends up CANCELLED, not DRAFT.
		final Callable callable = new Callable() {
			public Object call() {
				alterState(changeSetId, info, ChangeSet.Status.APPROVED,
						ChangeSet.Status.DRAFT);
				cancelFromStudio(changeSetId, info);
				return null;
			}
		};

		doInTransaction(callable);
	}

	public void publish(final String changeSetId) throws IllegalStateException {
		publish(changeSetId, null);
	}

	/**
	 * Loading and the APPROVED check happen outside any transaction; only the two apply calls at
	 * the end are wrapped in one.
	 */
	public void publish(final String changeSetId, final ActionInfo info)
			throws IllegalStateException {
		final InstanceAccess session = newGenericSession();
		final ChangeSetImpl changeSet = ChangeSetImpl.load(changeSetId, session,
				getWorkingTripleStore());
		if (!ChangeSet.Status.APPROVED.equals(changeSet.getCurrentState())) {
			throw new IllegalStateException(
					"ChangeSet is not in the Approved state.");
		}
		// The governed changes are turned into triple changes before the state changes, and those
		// triples are what the runtime store receives.
		final GovernedChanges governedChanges = changeSet.allGovernedChanges();
		final TripleChanges tripleChanges = governedChanges.asTripleChanges();

		changeSet.setCurrentState(ChangeSet.Status.PUBLISHED);

		final ChangeHistoryImpl changeHistory = ChangeHistoryImpl.create(
				changeSetId, session);
		changeHistory
				.setChangeSetAction(ChangeHistory.ChangeSetAction.actionOf(
						ChangeSet.Status.APPROVED, ChangeSet.Status.PUBLISHED));
		addHistoryInfo(info, changeHistory);

		changeSet.addChangeHistory(changeHistory.getId());

		// The working store gets the session's state and history changes, and the runtime store
		// gets the content changes, so a failure in either rolls both back.
		final Callable callable = new Callable() {
			public Object call() {
				getWorkingModelAccess().applyChangesInternal(
						session.asModelChanges());
				getRuntimeTripleStore().applyChanges(tripleChanges);
				return null;
			}
		};

		doInTransaction(callable);
	}

	public void reject(final String changeSetId) throws IllegalStateException {
		reject(changeSetId, null);
	}

	public void reject(final String changeSetId, final ActionInfo info)
			throws IllegalStateException {
		// Same pattern as defer, but from PENDING: the change set goes back to DRAFT, and if it
		// has a studio submission id it is cancelled straight away.
		final Callable callable = new Callable() {
			public Object call() {
				alterState(changeSetId, info, ChangeSet.Status.PENDING,
						ChangeSet.Status.DRAFT);
				cancelFromStudio(changeSetId, info);
				return null;
			}
		};

		doInTransaction(callable);
	}

	/**
	 * Reject and cancel a change set, atomically.
	 */
	public void rejectAndCancel(final String changeSetId)
			throws IllegalStateException {
		rejectAndCancel(changeSetId, null);
	}

	public void rejectAndCancel(final String changeSetId, final ActionInfo info)
			throws IllegalStateException {
		final Callable callable = new Callable() {
			public Object call() {
				reject(changeSetId, info);
				// reject has already cancelled a change set submitted from the studio
				if (null == getChangeSubmissionId(changeSetId)) {
					cancel(changeSetId, info);
				}
				return null;
			}
		};

		doInTransaction(callable);
	}

	/**
	 * This runs no transaction of its own; a transaction exists only when it is called from within
	 * one, such as reject or defer. The state change, history entry, change record and undo
	 * operations all reach the working store in a single applyChangesInternal call.
	 */
	private void cancelInternal(final String changeSetId,
			final ActionInfo info, final String submissionId)
			throws IllegalStateException {
		final InstanceAccess session = newGenericSession();

		final ChangeSetImpl changeSet = ChangeSetImpl.load(changeSetId, session,
				getWorkingTripleStore());
		if (!ChangeSet.Status.DRAFT.equals(changeSet.getCurrentState())) {
			throw new IllegalStateException("ChangeSet is not in the "
					+ ChangeSet.Status.DRAFT + " state.");
		}

		changeSet.setCurrentState(ChangeSet.Status.CANCELLED);

		final ChangeHistoryImpl changeHistory = ChangeHistoryImpl.create(
				changeSetId, session);
		changeHistory
				.setChangeSetAction(ChangeHistory.ChangeSetAction.actionOf(
						ChangeSet.Status.DRAFT, ChangeSet.Status.CANCELLED));
		addHistoryInfo(info, changeHistory);

		changeSet.addChangeHistory(changeHistory.getId());

		final ChangeRecordImpl changeRecord = ChangeRecordImpl.create(session,
				getWorkingTripleStore());

		/*
		 * this is the case only when cancel is initiated from Service Studio
		 */
		if (null != submissionId) {
			changeRecord.setChangeSubmissionId(submissionId);
		}

		final GovernedChanges governedChanges = changeSet.allGovernedChanges();
		final Collection<ChangeOperation> changeOps = governedChanges
				.asChangeOpsForUndo();

		// This could live in a separate session
		final ModelChanges toApply = session.asModelChanges();
		// The undo operations are added to the same ModelChanges that hold the session's state and
		// history edits, so one apply call carries both.
		toApply.addAllOperations(changeOps);
		getWorkingModelAccess().applyChangesInternal(toApply);
	}

	/**
	 * A null info leaves the history entry without comment and creator, and each of the two fields
	 * is copied only when it is non-null.
	 */
	private void addHistoryInfo(final ActionInfo info,
			final ChangeHistoryImpl changeHistory) {
		if (null == info) {
			return;
		}

		if (null != info.getComment()) {
			changeHistory.setComment(info.getComment());
		}

		if (null != info.getUser()) {
			changeHistory.setCreatedBy(info.getUser());
		}
	}

	private void cancelFromStudio(final String changeSetId,
			final ActionInfo info) {
		// if there is a studio submission id, cancel the change
		final String submissionId = getChangeSubmissionId(changeSetId);
		if (null != submissionId) {
			cancelInternal(changeSetId, info, submissionId);
		}
	}

	/**
	 * Shared by submit, approve, defer and reject. For example, submit passes DRAFT and PENDING: a
	 * change set in PENDING would throw here, while one in DRAFT gets state PENDING and a
	 * DRAFT-to-PENDING history action.
	 */
	private void alterState(final String changeSetId, final ActionInfo info,
			final ChangeSet.Status from, final ChangeSet.Status to) {
		final InstanceAccess session = newGenericSession();

		final ChangeSetImpl changeSet = ChangeSetImpl.load(changeSetId, session,
				getWorkingTripleStore());
		if (!from.equals(changeSet.getCurrentState())) {
			throw new IllegalStateException("ChangeSet is not in the " + from
					+ " state.");
		}

		changeSet.setCurrentState(to);

		final ChangeHistoryImpl changeHistory = ChangeHistoryImpl.create(
				changeSetId, session);
		changeHistory.setChangeSetAction(ChangeHistory.ChangeSetAction
				.actionOf(from, to));
		addHistoryInfo(info, changeHistory);

		changeSet.addChangeHistory(changeHistory.getId());

		final ModelChanges modelChanges = session.asModelChanges();

		getWorkingModelAccess().applyChangesInternal(modelChanges);
	}

	/**
	 * IllegalStateException is rethrown as is, so callers still see state-check failures by type.
	 * Every other exception, runtime ones included, is wrapped in a RuntimeException.
	 */
	private void doInTransaction(final Callable callable) {
		final TransactionProvider tp = getWorkingTripleStore().getFeature(
				TransactionProvider.class);
		try {
			tp.doInTransaction(callable);
		} catch (IllegalStateException isx) {
			throw isx;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * The placeholder ?_0 is filled with the change set id through uriParam. The query walks from
	 * the change set to its changes, then to their tracked change records, then to those records'
	 * submission ids.
	 */
	private static final String SUBMISSION_ID_QUERY = "select ?changeId where "
			+ "(?changeRecord <"
			+ ChangeSetOntology.CHANGE_SUBMISSION_ID
			+ "> ?changeId),"
			+ "(?change <"
			+ ChangeSetOntology.TRACKS_CHANGES_IN_PROPERTY
			+ "> ?changeRecord), "
			+ "(?change <"
			+ ChangeSetOntology.BELONGS_IN_PROPERTY
			+ "> ?_0)";

	/**
	 * Returns false when no active change set touches the object, or when the only one is the
	 * caller's own DRAFT set. For example, an object in DRAFT set "A" is unlocked for "A" but
	 * locked for "B"; once "A" is PENDING, it is locked even for "A".
	 */
	public boolean isLocked(final CUri topLevelObject, final String changeSetId) {
		final long version = getWorkingTripleStore().getCurrentVersion();

		final TripleQuery tripleQuery = new TripleQuery();

		/*
		 * Include all non-terminal ChangeSets
		 */
		final QueryArc actives = arcForActiveChangeSets(tripleQuery);

		final String csSymbol = actives.getSubject().getSymbol();
		final String csStateSymbol = actives.getObject().getSymbol();

		/*
		 * Include attribute change nodes, scoped to late version
		 */
		RangeConstraint.GREATER_THAN.restrict(actives.getEndConstraint(),
				version);

		// The shared "cr" symbol joins this arc with the change-of arc, tying one change record
		// both to the active change set and to the top-level object.
		final QueryArc groupedInArc = tripleQuery.arc("cr", "grouped-in",
				csSymbol);
		groupedInArc.getPredicate().setExact(
				"http://www.w3.org/2001/XMLSchema#anyURI",
				ChangeSetOntology.BELONGS_IN_PROPERTY);
		RangeConstraint.GREATER_THAN.restrict(
				groupedInArc.getEndConstraint(), version);

		/*
		 * Include correct topLevelObject
		 */
		final QueryArc changeOfArc = tripleQuery.arc("cr", "change-of", "?tlo");
		changeOfArc.getPredicate().setExact(
				"http://www.w3.org/2001/XMLSchema#anyURI",
				ChangeSetOntology.TOP_LEVEL_CURI_PROPERTY);

		changeOfArc.getObject().setExact(
				"http://www.w3.org/2001/XMLSchema#anyURI", topLevelObject);

		/*
		 * Results
		 */
		tripleQuery.addResult(csSymbol);
		tripleQuery.addResult(csStateSymbol);

		final TripleResultSet results = getWorkingTripleStore()
				.resultsForQuery(tripleQuery);

		final int size = results.size();
		// Assertions are usually disabled; if more than one row comes back, only the first is read
		// below.
		assert size <= 1 : "Developer assumption violated; there can be at most one active ChangeSet "
				+ "per Top Level Object, but GovernedAccess#isLocked found "
				+ size + ".";

		if (0 == size)
			return false;

		results.next();

		// Columns 1 and 2 follow the addResult order above: change set id first, then state.
		final String csId = results.getAs(1, String.class);
		final ChangeSet.Status csStatus = ChangeSet.Status.toStatus(results
				.getAs(2, String.class));

		/*
		 * The object is locked if the change set is non-DRAFT or if the Id of
		 * the change set is not the one passed to the invocation.
		 */
		if (changeSetId.equals(csId)
				&& ChangeSet.Status.DRAFT.equals(csStatus)) {
			return false;

		} else {
			return true;
		}
	}

	@Deprecated
	public List<String> listNonTerminalChangeSetIds() {
		return getActiveChangeSets();
	}

	/**
	 * Returns the subjects of state arcs effective at the current version whose state is DRAFT,
	 * PENDING or APPROVED.
	 */
	public List<String> getActiveChangeSets() {
		final TripleQuery tripleQuery = new TripleQuery();
		final QueryArc queryArc = arcForActiveChangeSets(tripleQuery);

		tripleQuery.addResult(queryArc.getSubject());

		final TripleResultSet results = getWorkingTripleStore().resultsForQuery(
				tripleQuery);

		return results.listAs(1, String.class);
	}

	// INVARIANT: tripleQuery must be empty; this method must not be called
	// multiple times on the same TripleQuery instance
	private QueryArc arcForActiveChangeSets(final TripleQuery tripleQuery) {
		// The symbol names are fixed, so a second call on the same query would reuse "cs" and
		// "state"; that is why the query must start empty.
		final QueryArc queryArc = tripleQuery.arc("cs", "state",
				"active-states");
		queryArc.getPredicate().setExact(
				"http://www.w3.org/2001/XMLSchema#anyURI",
				ChangeSetOntology.CHANGE_SET_STATE_PROPERTY);

		queryArc.getObject().setConstraint(
				new OneOfConstraint("http://www.w3.org/2001/XMLSchema#string",
						ChangeSet.Status.DRAFT.getOntologyValue(),
						ChangeSet.Status.PENDING.getOntologyValue(),
						ChangeSet.Status.APPROVED.getOntologyValue()));
		queryArc.setEffectiveAt(getWorkingTripleStore().getCurrentVersion());

		return queryArc;
	}

	/**
	 * Returns the first submission id found, or null when the change set has no change record with
	 * one, which is how callers tell a studio submission apart from others.
	 */
	private String getChangeSubmissionId(final String changeSetId) {
		final ModelQuery mq = getWorkingModelAccess().explicitQuery(
				"find change submission id", SUBMISSION_ID_QUERY);

		mq.uriParam(changeSetId);
		final List results = getWorkingModelAccess().find(String.class, mq);

		if (results.isEmpty()) {
			return null;
		}

		return (String) results.get(0);
	}

	/**
	 * Each call returns a new read-write session, so each state change collects its edits
	 * separately before they are applied.
	 */
	private InstanceAccess newGenericSession() {
		return getWorkingDocAccess().asModelAccess().createSession(
				-1L, SessionMode.READ_WRITE_SESSION,
				new GenericInterfaceFamily());
	}

	private ModelAccessInternal getWorkingModelAccess() {

		final ModelAccess mA = getWorkingDocAccess().asModelAccess();
		return mA.getFeature(ModelAccessInternal.class);
	}

	/* =========== APIs for ChangeSets ================== */

	public ChangeSet createChangeSet() {
		// The session's changes are applied before returning, so the new change set is already
		// stored in the working model.
		final InstanceAccess session = newGenericSession();

		final ChangeSet changeSet = ChangeSet.create(session,
				getWorkingTripleStore());

		getWorkingModelAccess().applyChangesInternal(session.asModelChanges());
		return changeSet;
	}

	public ChangeSet getChangeSetForChangeSubmission(
			final String submissionId) {
		// Both lookups use a fresh session and apply nothing, so any edits to the returned change
		// set stay in that session unless applied elsewhere.
		return ChangeSet.getChangeSetForChangeSubmissionId(submissionId,
				newGenericSession(), getWorkingTripleStore());
	}

	public ChangeSet loadById(final String changeSetId) {

		return ChangeSet.loadById(changeSetId, newGenericSession(),
				getWorkingTripleStore());
	}

	public ChangeSet loadById(final String changeSetId,
			final InstanceAccess session) {

		return ChangeSet.loadById(changeSetId, session,
				getWorkingTripleStore());
	}

	/**
	 * No state check or transaction is involved: the job edits the change set in one session, and
	 * all its edits are applied in a single call afterwards.
	 */
	public ChangeSet updateById(final String changeSetId,
			final ChangeSetUpdateJob changeSetUpdateJob) {
		final InstanceAccess session = newGenericSession();
		final ChangeSet changeSet = loadById(changeSetId, session);
		changeSetUpdateJob.update(changeSet, session);

		final ModelAccessInternal mai = getWorkingModelAccess();
		mai.applyChangesInternal(session.asModelChanges());

		return changeSet;
	}
}
