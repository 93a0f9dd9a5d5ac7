/*
 * Tests GovernedAccess over two stores on one in-memory Derby database, one in a working partition
 * and one in a runtime partition. Governed commits made through SimpleModelAccessImpl sessions on
 * the working store go into change sets that lock the objects they touch. Submit, approve and
 * publish copy those changes into the runtime store, while reject, cancel and session rollback
 * undo them. The stores, GovernedAccess and model access are static and shared, so each test
 * touches its own object ids to keep its state apart. ChangeSession.create is also checked for
 * which session kind it picks.
 */
package com.ibm.tyto.governance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galvofen.fabric.triples.Arc;
import com.galvofen.fabric.triples.Statement;
import com.galvofen.framework.triples.TripleStore;
import com.galvofen.framework.triples.changes.TripleChanges;
import com.galvofen.wsf.modelstore.GovernedCommitInfo;
import com.galvofen.wsf.modelstore.InstanceAccess;
import com.galvofen.wsf.modelstore.SessionMode;
import com.galvofen.wsf.modelstore.impl.SimpleModelAccessImpl;
import com.galvofen.wsf.modelstore.typefamily.GenericInterfaceFamily;
import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;
import com.ibm.tyto.governance.ChangeSet.Status;
import com.ibm.tyto.governance.impl.ChangeSetImpl;
import com.ibm.tyto.governance.impl.ChangeSetOntology;
import com.ibm.tyto.jdbc.spring.TripleStoreFactory;
import com.ibm.ws.fabric.modelstore.session.IPersistedInternal;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Governance over a working and a runtime partition of one database.
 */
public class GovernedAccessTest {
	private static final String T = "http://example.org/gov#";
	private static final String TITLE = T + "title";

	private static TripleStore _wts;
	private static TripleStore _rts;
	private static GovernedAccess _ga;
	private static SimpleModelAccessImpl _model;

	@BeforeClass
	public static void createStores() {
		DataSource ds = new DriverManagerDataSource("jdbc:derby:memory:GovernedAccessTest;create=true");
		_wts = store(ds, "working");
		_rts = store(ds, "runtime");
		// The working store comes first and the runtime store second.
		_ga = new GovernedAccess(_wts, _rts);
		_model = new SimpleModelAccessImpl();
		// Model sessions read and write the working store only.
		_model.setTripleStore(_wts);
	}

	/**
	 * Each call builds its own store on the shared DataSource, and the partition chosen keeps
	 * working and runtime data apart.
	 */
	private static TripleStore store(DataSource ds, String partition) {
		TripleStoreFactory factory = new TripleStoreFactory();
		factory.setDataSource(ds);
		TripleStore store = factory.getObject();
		store.setPartition(CUri.create(T + partition));
		return store;
	}

	/**
	 * With no change set given, the commit goes to the object's DRAFT change set if it has one and
	 * to a new one otherwise, as the first test shows.
	 */
	private static ChangeSet commit(String title, String... ids) {
		return commitInto(null, title, ids);
	}

	/** Sets the title of each object in one governed commit into the change set, or null. */
	private static ChangeSet commitInto(ChangeSet changeSet, String title, String... ids) {
		return edit(title, ids).governedCommit(null == changeSet ? null
				: GovernedCommitInfo.fromChangeSet(changeSet, -1L)).getChangeSet();
	}

	/**
	 * Loads each object in a read-write session and sets its title, leaving the session
	 * uncommitted; the caller commits it through governedCommit or turns it into model changes.
	 */
	private static InstanceAccess edit(String title, String... ids) {
		InstanceAccess session = _model.createSession(-1L, SessionMode.READ_WRITE_SESSION,
				new GenericInterfaceFamily());
		for (String id : ids) {
			((IPersistedInternal) session.load(obj(id))).setProperty(URI.create(TITLE), title);
		}
		return session;
	}

	private static CUri obj(String id) {
		return CUri.create(T + id);
	}

	/**
	 * Collects the lexical forms of the subject's current statements whose predicate matches; the
	 * list is empty when there are none.
	 */
	private static List<String> values(TripleStore store, String subject, String property) {
		List<String> out = new ArrayList<String>();
		for (Statement statement : store.allStatementsForSubject(-1L, CUri.create(subject))) {
			if (statement.getArc().getPredicate().toString().equals(property)) {
				out.add(statement.getArc().getObject().getLexicalForm());
			}
		}
		return out;
	}

	private static Set<String> titles(TripleStore store, String id) {
		// A set, so order and duplicate values do not affect comparisons.
		return new HashSet<String>(values(store, T + id, TITLE));
	}

	private static Status state(String changeSetId) {
		return ((ChangeSetImpl) _ga.loadById(changeSetId)).getCurrentState();
	}

	@Test
	public void governedCommitLandsInDraftChangeSetAndLocksTheObject() {
		String id = commit("one", "a").getId();
		assertEquals(Status.DRAFT, state(id));
		assertTrue(_ga.getActiveChangeSets().contains(id));
		// The object is locked for every change set except the one holding it.
		assertFalse(_ga.isLocked(obj("a"), id));
		ChangeSet other = _ga.createChangeSet();
		assertTrue(_ga.isLocked(obj("a"), other.getId()));
		assertEquals(other.getId(), commitInto(other, "one", "f").getId());
		try {
			// Object a is held by the first change set, so this commit throws and f keeps its
			// title.
			commitInto(other, "two", "a", "f");
			fail();
		} catch (IllegalStateException expected) {
		}
		// the object's next commit joins its DRAFT change set
		assertEquals(id, commit("two", "a").getId());
		assertEquals(Collections.singleton("two"), titles(_wts, "a"));

		_ga.submit(id);
		// Once submitted, the change set locks a even against itself, so the commit below is
		// refused and the title stays "two".
		assertTrue(_ga.isLocked(obj("a"), id));
		try {
			commit("three", "a");
			fail();
		} catch (IllegalStateException expected) {
			assertEquals(Collections.singleton("two"), titles(_wts, "a"));
		}
	}

	@Test
	public void appliedModelChangesAreJournaled() {
		// Changes applied outside a governed commit are still journaled: g gets its title and is
		// locked for an unrelated id.
		_model.applyChanges(edit("one", "g").asModelChanges());
		assertEquals(Collections.singleton("one"), titles(_wts, "g"));
		assertTrue(_ga.isLocked(obj("g"), "other"));
	}

	@Test
	public void submitApprovePublishPutsTheChangesIntoTheRuntimeStore() {
		String id = commit("one", "b").getId();
		assertTrue(titles(_rts, "b").isEmpty());
		// The ActionInfo comment "please" is stored with the SUBMIT history entry and shows up in
		// the sorted list below.
		_ga.submit(id, new ActionInfo("ann", "please"));
		_ga.approve(id);
		_ga.publish(id);

		assertEquals(Status.PUBLISHED, state(id));
		assertEquals(Collections.singleton("one"), titles(_rts, "b"));
		assertFalse(_ga.getActiveChangeSets().contains(id));
		// Publishing ends the change set's lock and takes it off the active list.
		assertFalse(_ga.isLocked(obj("b"), "other"));
		List<String> actions = new ArrayList<String>();
		// Each history entry holds an action and, for the submit, its comment; sorting gives a
		// fixed order to compare against.
		for (String history : values(_wts, id, ChangeSetOntology.HAS_HISTORY_PROPERTY)) {
			actions.addAll(values(_wts, history, ChangeSetOntology.ACTION_PROPERTY));
			actions.addAll(values(_wts, history, ChangeSetOntology.COMMENT_PROPERTY));
		}
		Collections.sort(actions);
		assertEquals(Arrays.asList("APPROVE", "PUBLISH", "SUBMIT", "please"), actions);

		// a later change goes into a new change set and replaces the published value
		String next = commit("two", "b").getId();
		assertFalse(id.equals(next));
		_ga.submit(next);
		// Approves and publishes in one call.
		_ga.approveAndPublish(next);
		assertEquals(Collections.singleton("two"), titles(_rts, "b"));
	}

	@Test
	public void rejectAndCancelUndoTheChanges() {
		String published = commit("one", "c").getId();
		_ga.submit(published);
		_ga.approveAndPublish(published);

		String id = commit("two", "c", "d").getId();
		_ga.submit(id);
		// Reject sends the change set back to DRAFT and keeps its edits in the working store.
		_ga.reject(id);
		assertEquals(Status.DRAFT, state(id));
		assertEquals(Collections.singleton("two"), titles(_wts, "c"));

		// Cancel restores the published title on c, removes d's statements entirely because d had
		// none before, and leaves the runtime store alone.
		_ga.cancel(id);
		assertEquals(Status.CANCELLED, state(id));
		assertEquals(Collections.singleton("one"), titles(_wts, "c"));
		assertTrue(_wts.allStatementsForSubject(-1L, obj("d")).isEmpty());
		assertFalse(_ga.getActiveChangeSets().contains(id));
		assertEquals(Collections.singleton("one"), titles(_rts, "c"));

		// reject already cancels a change set submitted from the studio; reject-and-cancel still succeeds
		String studio = commit("three", "c").getId();
		_ga.submit(studio);
		CUri change = obj("studio-change");
		TripleChanges submission = new TripleChanges();
		// Hand-written statements linking a change record to the change set, with a submission id,
		// stand for a studio submission.
		submission.setInserts(Arrays.asList(
				Arc.create(change, CUri.create(ChangeSetOntology.BELONGS_IN_PROPERTY), TypedLexicalValue.forUri(CUri.create(studio))),
				Arc.create(change, CUri.create(ChangeSetOntology.TRACKS_CHANGES_IN_PROPERTY), TypedLexicalValue.forUri(obj("studio-record"))),
				Arc.create(obj("studio-record"), CUri.create(ChangeSetOntology.CHANGE_SUBMISSION_ID), TypedLexicalValue.create("s1", null, null))));
		_wts.applyChanges(submission);
		_ga.rejectAndCancel(studio);
		assertEquals(Status.CANCELLED, state(studio));
		assertEquals(Collections.singleton("one"), titles(_wts, "c"));
	}

	@Test
	public void wrongStateTransitionThrows() {
		String id = _ga.createChangeSet().getId();
		try {
			// Approve and publish are refused from DRAFT, and the state stays DRAFT.
			_ga.approve(id);
			fail();
		} catch (IllegalStateException expected) {
		}
		try {
			_ga.publish(id);
			fail();
		} catch (IllegalStateException expected) {
		}
		assertEquals(Status.DRAFT, state(id));
	}

	@Test
	public void changeSessionIsGovernedOnGovernedStoresAndRollsBack() {
		SimpleModelAccessImpl runtime = new SimpleModelAccessImpl();
		runtime.setTripleStore(_rts);
		assertTrue(ChangeSession.create(_wts, _model, true) instanceof GovernedChangeSession);
		assertTrue(ChangeSession.create(_wts, _model, false) instanceof UngovernedChangeSession);
		// Only the working store with governance asked for yields a governed session; the runtime
		// store gives an ungoverned one even when asked.
		assertTrue(ChangeSession.create(_rts, runtime, true) instanceof UngovernedChangeSession);

		OCPImportSession change = ChangeSession.create(_wts, _model, true);
		change.start();
		InstanceAccess session = change.session();
		((IPersistedInternal) session.load(obj("e"))).setProperty(URI.create(TITLE), "x");
		// The commit writes the title and locks e, as an ordinary governed commit does.
		session.commit();
		assertEquals(Collections.singleton("x"), titles(_wts, "e"));
		assertTrue(_ga.isLocked(obj("e"), "other"));

		// Rollback removes the committed statements and releases the lock.
		change.rollback();
		assertTrue(_wts.allStatementsForSubject(-1L, obj("e")).isEmpty());
		assertFalse(_ga.isLocked(obj("e"), "other"));
	}

	@Test
	public void anUngovernedChangeSessionCommitsWithoutAChangeSetAndRollsBack() {
		// A database of its own, so the working partition starts with no version.
		DataSource ds = new DriverManagerDataSource("jdbc:derby:memory:GovernedImport;create=true");
		TripleStore wts = store(ds, "working");
		GovernedAccess ga = new GovernedAccess(wts, store(ds, "runtime"));
		SimpleModelAccessImpl model = new SimpleModelAccessImpl();
		model.setTripleStore(wts);
		OCPImportSession change = ChangeSession.create(wts, model, false);
		// the partition has no version yet: rolling back empties it
		long start = change.start();
		InstanceAccess session = change.session();
		((IPersistedInternal) session.load(obj("h"))).setProperty(URI.create(TITLE), "y");
		session.commit();
		// One commit moves the partition exactly one version past the start.
		assertEquals(start + 1, wts.getCurrentVersion());
		assertEquals(Collections.singleton("y"), titles(wts, "h"));
		// An ungoverned session creates no change set.
		assertTrue(ga.getActiveChangeSets().isEmpty());

		change.rollback();
		assertTrue(wts.allStatementsForSubject(-1L, obj("h")).isEmpty());
	}
}
