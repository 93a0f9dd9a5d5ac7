/*
 * Exercises model-store sessions end to end. Each test builds stores with TripleStoreFactory over
 * in-memory Derby, loads a small Turtle ontology into the T namespace, wraps the store in a
 * SimpleModelAccessImpl and opens read-write sessions on it. Objects are created, loaded and
 * changed through the sessions, then checked after commit through new sessions, explicit type
 * queries or raw property reads. Most tests share _model and stay apart by using distinct instance
 * ids. Tests that need a fresh version history, a store without the ontology or a governed runtime
 * store build their own databases.
 */
package com.ibm.ws.fabric.modelstore.session.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galvofen.fabric.triples.VersionMismatchException;
import com.galvofen.framework.model.NotFoundException;
import com.galvofen.framework.triples.TripleStore;
import com.galvofen.wsf.model.IThing;
import com.galvofen.wsf.modelstore.GovernedCommitInfo;
import com.galvofen.wsf.modelstore.InstanceAccess;
import com.galvofen.wsf.modelstore.InterfaceFamily;
import com.galvofen.wsf.modelstore.SessionMode;
import com.galvofen.wsf.modelstore.impl.SimpleModelAccessImpl;
import com.galvofen.wsf.modelstore.typefamily.GenericInterfaceFamily;
import com.galvofen.wsf.modelstore.typefamily.ResourceListedInterfaceFamily;
import com.galvofen.wsf.support.uri.CUri;
import com.ibm.tyto.governance.GovernedAccess;
import com.ibm.tyto.jdbc.spring.TripleStoreFactory;
import com.ibm.tyto.ontology.binding.OntologyInterfaceBinding.OntType;
import com.ibm.ws.fabric.modelstore.session.IPersistedInternal;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Sessions on a store made by the factory, with a small ontology: Folders hold Pages.
 */
public class InstanceAccessImplTest {
	private static final String T = "http://example.org/t#";
	private static final String I = "http://example.org/i#";
	/**
	 * holds is declared a subproperty of base:contains, which the container test relies on. title
	 * and size are functional; the stale-commit test checks this by expecting a single title
	 * value.
	 */
	private static final String ONTOLOGY = "@prefix owl: <http://www.w3.org/2002/07/owl#> .\n"
			+ "@prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> .\n"
			+ "@prefix xsd: <http://www.w3.org/2001/XMLSchema#> .\n"
			+ "@prefix base: <http://www.ibm.com/xmlns/prod/websphere/repository/base#> .\n"
			+ "@prefix : <" + T + "> .\n"
			+ "base:contains a owl:ObjectProperty .\n"
			+ ":Folder a owl:Class . :Doc a owl:Class . :Page a owl:Class . :Note a owl:Class .\n"
			+ ":holds a owl:ObjectProperty ; rdfs:subPropertyOf base:contains .\n"
			+ ":title a owl:DatatypeProperty, owl:FunctionalProperty ; rdfs:range xsd:string .\n"
			+ ":size a owl:DatatypeProperty, owl:FunctionalProperty ; rdfs:range xsd:int .\n";

	/**
	 * Created once for the class and shared, together with its database, by every test using the
	 * session helpers that take no model.
	 */
	private static SimpleModelAccessImpl _model;

	/** A typed interface, listed in the test resource. */
	@OntType(T + "Note")
	public interface INote extends IThing {
	}

	@BeforeClass
	public static void createStore() throws Exception {
		_model = model("InstanceAccessImplTest");
	}

	/** A model over a new database holding the ontology. */
	private static SimpleModelAccessImpl model(String database) throws Exception {
		TripleStore store = store(database);
		// Loads the ontology text, as UTF-8, into namespace T before the model is built over the
		// store.
		store.replaceNamespace(T, new ByteArrayInputStream(ONTOLOGY.getBytes("UTF-8")));
		return model(store);
	}

	private static TripleStore store(String database) {
		TripleStoreFactory factory = new TripleStoreFactory();
		factory.setDataSource(new DriverManagerDataSource("jdbc:derby:memory:" + database + ";create=true"));
		return factory.getObject();
	}

	private static SimpleModelAccessImpl model(TripleStore store) {
		SimpleModelAccessImpl model = new SimpleModelAccessImpl();
		model.setTripleStore(store);
		model.initialize();
		return model;
	}

	private static InstanceAccess session(InterfaceFamily family) {
		return session(_model, family);
	}

	private static InstanceAccess session(SimpleModelAccessImpl model, InterfaceFamily family) {
		return model.createSession(-1L, SessionMode.READ_WRITE_SESSION, family);
	}

	/**
	 * Maps types to interfaces from the test-interfaces.txt resource, which is how Note instances
	 * come to implement INote.
	 */
	private InterfaceFamily listed() {
		return new ResourceListedInterfaceFamily(getClass().getClassLoader(),
				"com/ibm/ws/fabric/modelstore/session/impl/test-interfaces.txt", URI.create(I));
	}

	private static InstanceAccess session() {
		return session(new GenericInterfaceFamily());
	}

	private static IPersistedInternal create(InstanceAccess s, String id, String type) {
		return (IPersistedInternal) s.createCreateOperation(CUri.create(I + id)).setOntType(CUri.create(T + type))
				.create();
	}

	private static IPersistedInternal load(InstanceAccess s, String id) {
		// setMustExist(true) makes an absent id fail with NotFoundException, which several tests
		// expect.
		return (IPersistedInternal) s.createLoadOperation(CUri.create(I + id)).setMustExist(true).load();
	}

	private static List<?> find(InstanceAccess s, Class type, String ontType) {
		// Selects every instance whose rdf:type is T plus ontType and returns them as instances of
		// the given class.
		return s.find(new Class[] { type }, s.explicitQuery(ontType,
				"SELECT ?d WHERE (?d <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <" + T + ontType + ">)"));
	}

	private static URI p(String name) {
		return URI.create(T + name);
	}

	@Test
	public void createLoadChangeFindDeleteAndCommit() {
		InstanceAccess s = session();
		IPersistedInternal doc = create(s, "d1", "Doc");
		doc.setProperty(p("title"), "One");
		doc.setProperty(p("size"), 3);
		s.commit();
		assertFalse(s.hasChanges());

		InstanceAccess s2 = session();
		IPersistedInternal loaded = load(s2, "d1");
		assertEquals("One", loaded.getProperty(p("title")));
		// The value must come back as an Integer. With one Object argument, assertEquals compares
		// boxed objects, so a Long 3 would fail.
		assertEquals(3, loaded.getProperty(p("size")));
		assertFalse(s2.hasChanges());
		loaded.setProperty(p("title"), "Two");
		// A single property change already counts as two model operations in the session's pending
		// changes.
		assertEquals(2, s2.asModelChanges().getOperations().size());
		s2.commit();
		assertEquals(Arrays.asList(loaded), find(s2, IThing.class, "Doc"));
		assertEquals("Two", load(session(), "d1").getProperty(p("title")));

		s2.delete(loaded);
		// The session's own find already leaves out the deleted object before commit.
		assertTrue(find(s2, IThing.class, "Doc").isEmpty());
		s2.commit();
		try {
			load(session(), "d1");
			fail();
		} catch (NotFoundException expected) {
		}
	}

	@Test
	public void deletingAContainerDeletesWhatItHolds() {
		InstanceAccess s = session();
		IPersistedInternal folder = create(s, "f", "Folder");
		// holds takes a list, so one folder holds both pages.
		folder.setProperty(p("holds"), Arrays.asList(create(s, "a", "Page"), create(s, "b", "Page")));
		s.commit();

		InstanceAccess s2 = session();
		Set<URI> held = new HashSet<URI>();
		for (IPersistedInternal child : s2.getContainedObjects(CUri.create(I + "f"))) {
			held.add(child.getURI());
		}
		assertEquals(new HashSet<URI>(Arrays.asList(URI.create(I + "a"), URI.create(I + "b"))), held);
		s2.delete(load(s2, "f"));
		s2.commit();
		// Both pages are gone once the folder's delete is committed, although only the folder was
		// deleted.
		assertTrue(_model.loadRawProperties(-1L, CUri.create(I + "a")).isEmpty());
		assertTrue(_model.loadRawProperties(-1L, CUri.create(I + "b")).isEmpty());
	}

	@Test
	public void listedInterfacesAreImplemented() {
		InstanceAccess s = session(listed());
		create(s, "typed", "Note");
		s.commit();
		// Found through the listed family, so the result implements INote rather than only IThing.
		List<?> found = find(s, INote.class, "Note");
		assertEquals(1, found.size());
		assertEquals(URI.create(I + "typed"), ((INote) found.get(0)).getURI());
	}

	@Test
	public void loadedInstancesAreTypedByTheirStoredType() throws Exception {
		SimpleModelAccessImpl model = model("InstanceAccessImplTestTyped");
		InstanceAccess s = session(model, listed());
		// n1 holds n2, so the reload below checks the typing of both a loaded object and a
		// property value.
		create(s, "n1", "Note").setProperty(p("holds"), create(s, "n2", "Note"));
		s.commit();
		IPersistedInternal n1 = load(session(model, listed()), "n1");
		assertTrue(n1 instanceof INote);
		// The held value reads back as a list even though a single object was set.
		assertTrue(((List<?>) n1.getProperty(p("holds"))).get(0) instanceof INote);
	}

	@Test
	public void instancesAnswerTheirDatesAtTheSessionVersion() throws Exception {
		// This store gets no ontology, unlike the stores built by model(String).
		SimpleModelAccessImpl model = model(store("InstanceAccessImplTestDates"));
		InstanceAccess s = session(model, new GenericInterfaceFamily());
		IPersistedInternal d = create(s, "d", "Doc");
		s.commit();
		Date created = model.getCommitTime(s.getSessionVersion());
		// Sleeping makes the second commit time strictly later, so the before check can hold.
		Thread.sleep(20);
		d.setProperty(p("title"), "two");
		s.commit();
		// Read after the second commit: the created date stays at the first commit time, while the
		// modified date follows the session's latest version.
		assertEquals(created, d.getCreatedDate());
		assertEquals(model.getCommitTime(s.getSessionVersion()), d.getModifiedDate());
		assertTrue(created.before(d.getModifiedDate()));
	}

	@Test
	public void refusedOperations() {
		InstanceAccess s = session();
		create(s, "e", "Folder");
		try {
			// Refused while the first object with this id is still uncommitted in the session.
			create(s, "e", "Folder");
			fail("live in the session");
		} catch (UnsupportedOperationException expected) {
		}
		s.commit();
		try {
			create(session(), "e", "Folder");
			fail("in the store");
		} catch (UnsupportedOperationException expected) {
		}
		try {
			// The object comes from another session, so this session refuses to save it.
			s.save(session().load(CUri.create(I + "e")));
			fail("from another session");
		} catch (IllegalStateException expected) {
		}
		try {
			load(s, "missing");
			fail();
		} catch (NotFoundException expected) {
		}
		// None of the refused calls left anything pending in s.
		assertFalse(s.hasChanges());
	}

	@Test
	public void revertIsNotProvided() {
		// Cast because revert is called on the implementation type here.
		InstanceAccessImpl s = (InstanceAccessImpl) session(model(store("InstanceAccessImplTestRevert")),
				new GenericInterfaceFamily());
		try {
			s.revert(create(s, "r", "Doc"));
			fail();
		} catch (UnsupportedOperationException expected) {
			assertEquals("Sessions do not provide this operation.", expected.getMessage());
		}
	}

	@Test
	public void aSessionIsInvalidAfterRollbackAndItsCommitRefusedWhenOvertaken() {
		InstanceAccess s = session();
		// After a rollback the session may not commit.
		s.rollback();
		try {
			s.commit();
			fail("rolled back");
		} catch (IllegalStateException expected) {
		}
		// Both sessions open at the same version. Once first commits, second is behind, so its
		// commit is refused and nothing of it is stored.
		InstanceAccess first = session();
		InstanceAccess second = session();
		create(first, "x", "Folder");
		create(second, "y", "Folder");
		first.commit();
		try {
			second.commit();
			fail("overtaken");
		} catch (VersionMismatchException expected) {
		}
		assertTrue(_model.loadRawProperties(-1L, CUri.create(I + "y")).isEmpty());
	}

	@Test
	public void aStaleGovernedCommitLeavesAFunctionalPropertyTheValueItSet() throws Exception {
		SimpleModelAccessImpl model = model("InstanceAccessImplTestStale");
		// GovernedAccess pairs the model's store with a second, separate database, and submits and
		// publishes change sets by id.
		GovernedAccess ga = new GovernedAccess(model.getTripleStore(), store("InstanceAccessImplTestStaleRuntime"));
		InstanceAccess s = session(model, new GenericInterfaceFamily());
		IPersistedInternal f = create(s, "f", "Doc");
		IPersistedInternal g = create(s, "g", "Doc");
		f.setProperty(p("title"), "orig");
		// The first change set, holding f's "orig" title, is submitted and published before the
		// commits below.
		String published = s.governedCommit(null).getChangeSet().getId();
		ga.submit(published);
		ga.approveAndPublish(published);
		// the stale session reads before the change set of the next commit exists, and g has no title
		InstanceAccess stale = session(model, new GenericInterfaceFamily());
		f.setProperty(p("title"), "theirs");
		g.setProperty(p("title"), "theirs");
		String id = s.governedCommit(null).getChangeSet().getId();
		load(stale, "f").setProperty(p("title"), "mine");
		load(stale, "g").setProperty(p("title"), "mine");
		// The stale commit is expected to land in the same change set as the commit that overtook
		// it.
		assertEquals(id, stale.governedCommit(null).getChangeSet().getId());
		for (String o : Arrays.asList("f", "g")) {
			// Both objects end with exactly one title, the stale session's "mine", whether or not
			// they had a title when the stale session read them.
			assertEquals(Arrays.asList((Object) "mine"), model.getAllProperties(-1, URI.create(I + o)).get(p("title")));
		}
	}

	@Test
	public void aRetriedGovernedCommitStartsFromTheStatesBeforeTheFirstAttempt() {
		// Own databases: version numbers are shared by the partitions of a database.
		TripleStore working = store("InstanceAccessImplTestWorking");
		new GovernedAccess(working, store("InstanceAccessImplTestRuntime"));
		SimpleModelAccessImpl model = model(working);
		// A one-element array, so the anonymous class can flip a flag whose variable is final.
		final boolean[] failed = { false };
		InstanceAccessImpl s = new InstanceAccessImpl(model, new GenericInterfaceFamily(), model.getCurrentVersion()) {
			@Override
			protected GovernedCommitInfo governedCommitAttempt(GovernedCommitInfo info) {
				// Only the first attempt fails, after changing the session; every later attempt
				// goes on to the normal commit.
				if (!failed[0]) {
					failed[0] = true;
					// Creates lost and retitles kept through the session's own one-argument load,
					// not the test's helper. The retry must not carry these changes.
					InstanceAccessImplTest.create(this, "lost", "Folder");
					((IPersistedInternal) load(CUri.create(I + "kept"))).setProperty(p("title"), "lost");
					throw new VersionMismatchException("overtaken");
				}
				return super.governedCommitAttempt(info);
			}
		};
		IPersistedInternal kept = create(s, "kept", "Folder");
		s.commit();
		// After the retry, lost was never stored, and kept has a single raw property, without the
		// title set in the failed attempt.
		assertTrue(model.loadRawProperties(-1L, CUri.create(I + "lost")).isEmpty());
		assertEquals(1, model.loadRawProperties(-1L, CUri.create(I + "kept")).size());
		// kept is still attached to s after the retry, so changing it marks the session as
		// changed.
		kept.setProperty(p("title"), "bound to the session");
		assertTrue(s.hasChanges());
	}
}
