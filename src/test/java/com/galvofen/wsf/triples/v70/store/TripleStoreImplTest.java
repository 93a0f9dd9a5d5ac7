/*
 * Exercises a TripleStore built by TripleStoreFactory over an in-memory Derby database. The tests
 * cover namespace replacement and backup, applying and reverting changes, base-version checks, dry
 * runs, listing, polling and integrating changes, queries, partition cloning and features. One
 * static store is shared by every test, and usePartition points it at a partition named after the
 * running test before each one, so tests do not see each other's statements. Tests that call
 * setPartition themselves switch it only for their remaining steps. Two tests open separate stores
 * on other in-memory databases to check transaction rollback and reading through a second store on
 * the same database.
 */
package com.galvofen.wsf.triples.v70.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galvofen.fabric.triples.Arc;
import com.galvofen.fabric.triples.Statement;
import com.galvofen.fabric.triples.VersionMismatchException;
import com.galvofen.framework.triples.ApplyChangesFailure;
import com.galvofen.framework.triples.SubsetSpecification;
import com.galvofen.framework.triples.TripleStore;
import com.galvofen.framework.triples.changes.TripleChanges;
import com.galvofen.framework.triples.changes.TripleHistory;
import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;
import com.galvofen.wsf.triples.assertions.TripleCondition;
import com.galvofen.wsf.triples.changes.ApplyTripleChangesReport;
import com.galvofen.wsf.triples.store.TripleStoreInternal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.ibm.tyto.feature.FeatureUnsupportedException;
import com.ibm.tyto.jdbc.spring.TripleStoreFactory;
import com.ibm.tyto.journal.JournalAccess;
import com.ibm.tyto.query.model.QueryArc;
import com.ibm.tyto.query.model.TripleQuery;
import com.ibm.tyto.query.result.TripleResultSet;
import com.ibm.tyto.transaction.TransactionProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/** The store's jobs, through TripleStoreFactory; each test works in a partition of its own. */
public class TripleStoreImplTest {
    /**
     * Every test subject and predicate lives in this namespace, so replaceNamespace and the
     * namespace listings see them.
     */
    private static final String NS = "http://example.org/zoo#";
    /**
     * The type the store reports for objects created from a CUri, and the type given for exact URI
     * matches in a TripleQuery.
     */
    private static final String XSD_ANY_URI = "http://www.w3.org/2001/XMLSchema#anyURI";
    private static final CUri LION = CUri.create(NS + "Lion");
    private static final CUri NAME = CUri.create(NS + "name");
    private static final CUri EATS = CUri.create(NS + "eats");
    /**
     * Shared by all tests; only its partition changes between them.
     */
    private static TripleStore store;

    @Rule
    public TestName testName = new TestName();

    @BeforeClass
    public static void createStore() {
        TripleStoreFactory factory = new TripleStoreFactory();
        // The memory: URL with create=true makes a database that lives only for this JVM run.
        factory.setDataSource(new DriverManagerDataSource("jdbc:derby:memory:TripleStoreImplTest;create=true"));
        store = factory.getObject();
    }

    @Before
    public void usePartition() {
        // For example, applyReadAndRevert works in the partition urn:test:applyReadAndRevert.
        store.setPartition("urn:test:" + testName.getMethodName());
    }

    /**
     * Builds a change that only inserts, in the order given.
     */
    private static TripleChanges inserts(Arc... arcs) {
        TripleChanges changes = new TripleChanges();
        changes.setInserts(Arrays.asList(arcs));
        return changes;
    }

    /**
     * Prepends the prefix declaration so the Turtle text can use ":" names, and returns the
     * version number that replaceNamespace reports.
     */
    private static long replace(String turtle) throws Exception {
        return store.replaceNamespace(NS, new ByteArrayInputStream(("@prefix : <" + NS + "> .\n" + turtle).getBytes("UTF-8")));
    }

    @Test
    public void replaceReadBackAndBackUpNamespace() throws Exception {
        // Three triples with two subjects, Lion and Zebra, so the listing below holds 3 + 2 = 5
        // statements.
        long first = replace(":Lion :eats :Zebra ; :name \"Leo\" . :Zebra :eats :Grass .");
        assertEquals(Collections.singletonList(NS), store.allKnownNamespaces());
        // three statements and one base:ontology statement per subject
        assertEquals(5, store.allStatementsForNamespace(-1, NS).size());
        // The count agrees with the size of the listing.
        assertEquals(Long.valueOf(5), store.countStatementsForNamespace(-1, NS));
        assertEquals(NS, store.getVersionInfo(first).getSchemaNamespace());

        // Two triples with one subject give 3 current statements, while reading at the first
        // version still gives the earlier 5.
        long second = replace(":Lion :eats :Gnu ; :name \"Leo\" .");
        assertEquals(3, store.allStatementsForNamespace(-1, NS).size());
        assertEquals(5, store.allStatementsForNamespace(first, NS).size());
        // One insert (Lion eats Gnu) and three deletes (Lion eats Zebra, Zebra eats Grass and
        // Zebra's base:ontology statement); Lion's name and ontology statement are kept.
        TripleChanges revision = store.getSchemaChanges(1, 2);
        assertEquals(1, revision.getInserts().size());
        assertEquals(3, revision.getDeletes().size());
        assertEquals(3, store.getActiveSchemaArcs(-1).size());
        // With -1 the previous schema change is the latest one, and nothing follows the second
        // replacement.
        assertEquals(second, store.findPreviousSchemaChange(-1, NS).getVersionNumber());
        assertEquals(second, store.findNextSchemaChange(first, null).getVersionNumber());
        assertNull(store.findNextSchemaChange(second, null));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Backs up the namespace as it stood at the first version; the Turtle output binds the
        // empty prefix to NS and parses back to the 5 statements.
        store.backupNamespace(NS, first, out);
        Model backup = ModelFactory.createDefaultModel().read(new ByteArrayInputStream(out.toByteArray()), null, "TURTLE");
        assertEquals(NS, backup.getNsPrefixURI(""));
        assertEquals(5, backup.size());
        // Resets the buffer so the second parse reads only the second backup.
        out.reset();
        // At the current version all namespaces hold the 3 statements left after the second
        // replacement.
        store.backupAllNamespaces(-1, out, "urn:all#");
        assertEquals(3, ModelFactory.createDefaultModel().read(new ByteArrayInputStream(out.toByteArray()), null, "TURTLE").size());
    }

    @Test
    public void namespaceCountIsTheSizeOfItsListing() throws Exception {
        // Two triples plus one base:ontology statement for each subject, Cow and Doc, give 4. The
        // vet-namespace subject still counts here because it was loaded into NS.
        replace(":Cow :eats :Grass . <http://example.org/vet#Doc> :treats :Cow .");
        assertEquals(Long.valueOf(4), store.countStatementsForNamespace(-1, NS));
        assertEquals(4, store.allStatementsForNamespace(-1, NS).size());
        // An arc applied directly, with its subject in the misc namespace, counts toward no
        // namespace, as the 0 below shows.
        store.applyChanges(inserts(store.createArc(CUri.create("http://example.org/misc#X"), NAME, "x")));
        assertEquals(Long.valueOf(0), store.countStatementsForNamespace(-1, "http://example.org/misc#"));
    }

    @Test
    public void applyReadAndRevert() {
        Arc name = store.createArc(LION, NAME, "Leo");
        // The Zebra object is given as a CUri, so it is stored typed as xsd:anyURI, which is
        // checked below.
        long first = store.applyChanges(inserts(name, store.createArc(LION, EATS, CUri.create(NS + "Zebra"))));
        assertEquals("Leo", store.filteredStatementsForSubjects(-1, Arrays.asList(LION), Arrays.asList(NAME))
                .get(0).getArc().getObject().getLexicalForm());
        List<Statement> eats = store.filteredStatementsForSubjects(-1, Arrays.asList(LION), Arrays.asList(EATS));
        assertEquals(1, eats.size());
        assertEquals(XSD_ANY_URI, eats.get(0).getArc().getObject().getType());

        TripleChanges delete = new TripleChanges();
        delete.setDeletes(Arrays.asList(name));
        long second = store.applyChanges(delete);
        // The current state keeps only the eats statement, reading at the first version still
        // gives both, and the including-removed listing returns the deleted name statement as
        // well.
        assertEquals(1, store.allStatementsForSubjects(-1, Arrays.asList(LION)).size());
        assertEquals(2, store.allStatementsForSubject(first, LION).size());
        assertEquals(2, store.allStatementsForSubjectIncludingRemoved(LION).size());
        assertEquals(first, store.subjectIntroducedAt(LION).getVersionNumber());
        // NAME only ever appears as a predicate, never as a subject, so no introducing version is
        // found.
        assertNull(store.subjectIntroducedAt(NAME));

        // Reverting writes a new version that restores the first state rather than rewinding the
        // counter, so the current version passes second.
        store.revertToVersion(first);
        assertTrue(store.getCurrentVersion() > second);
        assertEquals(2, store.allStatementsForSubject(-1, LION).size());
    }

    /**
     * Each call builds its own factory and store; a second call with the same URL opens another
     * store on the same database.
     */
    private static TripleStore newStore(String url) {
        TripleStoreFactory factory = new TripleStoreFactory();
        factory.setDataSource(new DriverManagerDataSource(url));
        return factory.getObject();
    }

    @Test
    public void valuesOfARolledBackTransactionAreNotReused() throws Exception {
        // A database of its own, so the rollback below cannot affect the shared store's data.
        final TripleStore fresh = newStore("jdbc:derby:memory:TripleStoreImplTestRollback;create=true");
        final CUri cat = CUri.create(NS + "Cat");
        // Includes a French-tagged literal, so a language value is written as well as plain ones.
        final TripleChanges changes = inserts(store.createArc(cat, NAME, "Felix"),
                Arc.create(cat, EATS, TypedLexicalValue.create("souris", null, "fr")));
        final byte[] turtle = ("@prefix : <" + NS + "> . :Cow :eats :Grass .").getBytes("UTF-8");
        try {
            // Writes both changes inside a transaction and then throws, so everything written in
            // it is rolled back; fail() checks that the exception reaches the caller.
            fresh.getFeature(TransactionProvider.class).doInTransaction(() -> {
                fresh.applyChanges(changes);
                fresh.replaceNamespace(NS, new ByteArrayInputStream(turtle));
                assertEquals(2, fresh.allStatementsForNamespace(-1, NS).size());
                throw new IllegalStateException();
            });
            fail();
        } catch (IllegalStateException expected) {
        }
        // After the rollback the same values are written again; the reads below check that they
        // resolve, including through a second store.
        long version = fresh.applyChanges(changes);
        assertEquals(2, fresh.allStatementsForSubject(-1, cat).size());
        fresh.replaceNamespace(NS, new ByteArrayInputStream(turtle));
        assertEquals(2, fresh.allStatementsForNamespace(-1, NS).size());
        // Without create=true this opens the database created above instead of a new one.
        TripleStore other = newStore("jdbc:derby:memory:TripleStoreImplTestRollback");
        // pollChanges returns the changes after the version given, so version - 1 yields exactly
        // the change applied at version.
        assertEquals(changes.getInserts(), other.pollChanges(version - 1).getChanges().get(0).getInserts());
    }

    @Test
    public void applyAgainstAnOldBaseVersionFails() {
        long base = store.getCurrentVersion();
        // Applying against the current version succeeds and moves the store past base.
        assertTrue(store.applyChanges(inserts(store.createArc(LION, NAME, "Leo")), base).getVersionNumber() > base);
        try {
            // The base is now stale, so this apply is refused with VersionMismatchException and
            // only the first name is kept.
            store.applyChanges(inserts(store.createArc(LION, NAME, "Leon")), base);
            fail();
        } catch (VersionMismatchException expected) {
            assertEquals(1, store.allStatementsForSubject(-1, LION).size());
        }
    }

    @Test
    public void testChangesLeavesTheStoreUnchanged() {
        long before = store.getCurrentVersion();
        CUri tiger = CUri.create(NS + "Tiger");
        TripleChanges changes = inserts(store.createArc(tiger, NAME, "Shere Khan"));
        // A dry run: it reports on the changes but neither writes statements nor creates a
        // version.
        ApplyTripleChangesReport report = store.testChanges(changes);
        assertFalse(report.isFailure() || report.isForcedFailure());
        assertEquals(before, store.getCurrentVersion());
        assertTrue(store.allStatementsForSubject(-1, tiger).isEmpty());
        // values first met in the dry run are still found once the changes are applied
        store.applyChanges(changes);
        assertEquals(1, store.allStatementsForSubject(-1, tiger).size());
    }

    @Test
    public void forcedFailureIsReportedByTestAndThrownByApply() {
        TripleChanges changes = inserts(store.createArc(LION, NAME, "Leo"));
        // This precondition name makes the check fail on purpose.
        changes.getPreconditions().add(new TripleCondition("triple.assertion.forceFailure", "forced"));
        // testChanges reports the forced failure, while applyChanges throws ApplyChangesFailure
        // and writes nothing.
        assertTrue(store.testChanges(changes).isForcedFailure());
        try {
            store.applyChanges(changes);
            fail();
        } catch (ApplyChangesFailure expected) {
            assertTrue(store.allStatementsForSubject(-1, LION).isEmpty());
        }
    }

    @Test
    public void listPollAndIntegrateChanges() {
        Arc zebra = store.createArc(LION, EATS, CUri.create(NS + "Zebra"));
        Arc gnu = store.createArc(LION, EATS, CUri.create(NS + "Gnu"));
        long first = store.applyChanges(inserts(zebra));
        TripleChanges swap = inserts(gnu);
        swap.setDeletes(Arrays.asList(zebra));
        // The submitter, submission id and changelist id travel with this change and are read back
        // below through the finders and pollChanges.
        swap.setSubmitter("bob");
        swap.setSubmissionId("sub-1");
        swap.setChangelistId("cl-1");
        long second = store.applyChanges(swap);

        TripleChanges changes = store.listChanges(first, second);
        // Between first and second the net change is Gnu in and Zebra out.
        assertEquals(Arrays.asList(gnu), changes.getInserts());
        assertEquals(Arrays.asList(zebra), changes.getDeletes());
        // From 0, Zebra's insert and delete cancel out, leaving only the Gnu insert.
        assertEquals(Arrays.asList(gnu), store.listChanges(0, second).getInserts());
        assertTrue(store.listChanges(0, second).getDeletes().isEmpty());
        assertEquals(second, store.findVersionForSubmission("sub-1").getVersionNumber());
        assertEquals(second, store.findVersionForChangeList("cl-1").getVersionNumber());
        // cl-1 is a changelist id, not a submission id, so no version is found.
        assertNull(store.findVersionForSubmission("cl-1"));

        // From 0 both changes come back in order, the second carrying its submitter.
        TripleHistory history = store.pollChanges(0);
        assertEquals(second, history.getUpperVersion());
        assertEquals(2, history.getChanges().size());
        assertEquals("bob", history.getChanges().get(1).getSubmitter());
        assertTrue(store.pollChanges(second).getChanges().isEmpty());

        store.setPartition("urn:test:replica");
        // Replays the polled history into another partition and returns the resulting version as a
        // string; the submission id points to that version there.
        String last = store.integrateChanges(history);
        assertEquals(Long.parseLong(last), store.findVersionForSubmission("sub-1").getVersionNumber());
        assertTrue(store.allStatementsForSubject(-1, LION).isEmpty());
    }

    @Test(expected = IndexOutOfBoundsException.class)
    public void listChangesRefusesAReversedRange() {
        long first = store.applyChanges(inserts(store.createArc(LION, NAME, "Leo")));
        // The upper bound is below the lower one, so listChanges throws IndexOutOfBoundsException.
        store.listChanges(first, first - 1);
    }

    @Test(expected = IllegalArgumentException.class)
    public void pollChangesRefusesAFutureVersion() {
        // One past the current version has no changes yet, so pollChanges throws
        // IllegalArgumentException.
        store.pollChanges(store.applyChanges(inserts(store.createArc(LION, NAME, "Leo"))) + 1);
    }

    @Test
    public void queryByRdqlAndTripleQuery() {
        store.applyChanges(inserts(store.createArc(LION, EATS, CUri.create(NS + "Zebra")),
                store.createArc(LION, NAME, "Leo")));
        SubsetSpecification spec = new SubsetSpecification();
        // Finds subjects that eat Zebra and binds their names; row column 0 is the subject and
        // column 1 the name.
        spec.setRdqlQuery("select ?who, ?name where (?who <" + EATS + "> <" + NS + "Zebra>), (?who <" + NAME + "> ?name)");
        List<TypedLexicalValue[]> rows = store.resultsForQuery(spec);
        assertEquals(1, rows.size());
        assertEquals(LION.toString(), rows.get(0)[0].getLexicalForm());
        assertEquals("Leo", ((TypedLexicalValue) store.allStatementsForQuery(spec).get(0)[1]).getLexicalForm());

        TripleQuery query = new TripleQuery();
        // A query arc whose three positions are named variables; the subject and predicate are
        // fixed exactly to Lion and eats, and only "what" is returned.
        QueryArc arc = query.arc("who", "eats", "what");
        // Matches statements as of the current version.
        arc.setEffectiveAt(store.getCurrentVersion());
        arc.getSubject().setExact(XSD_ANY_URI, LION.toString());
        arc.getPredicate().setExact(XSD_ANY_URI, EATS.toString());
        query.addResult("what");
        TripleResultSet result = store.resultsForQuery(query);
        assertEquals(1, result.size());
        // Moves to the first row before reading; the single result column is read at index 1.
        result.next();
        assertEquals(NS + "Zebra", result.getLexical(1));
    }

    @Test
    public void clonePartition() {
        long version = store.applyChanges(inserts(store.createArc(LION, NAME, "Leo")));
        // The clone keeps the version and statements of the source, and dropAllStatements then
        // empties only the clone, which is the current partition.
        store.clonePartitionTo(CUri.create("urn:test:clone"));
        store.setPartition("urn:test:clone");
        assertEquals(version, store.getCurrentVersion());
        assertEquals(1, store.allStatementsForSubject(-1, LION).size());
        store.dropAllStatements();
        assertTrue(store.allStatementsForSubject(-1, LION).isEmpty());
    }

    @Test
    public void features() throws Exception {
        TripleStoreInternal internal = (TripleStoreInternal) store;
        // A fresh store reports itself as not governed.
        assertFalse(internal.isGoverned());
        try {
            // A type the store does not offer throws FeatureUnsupportedException.
            store.getFeature(String.class);
            fail();
        } catch (FeatureUnsupportedException expected) {
        }
        try {
            // The exception leaves doInTransaction as the same IllegalStateException, not wrapped,
            // and the insert made inside it is rolled back.
            store.getFeature(TransactionProvider.class).doInTransaction(() -> {
                store.applyChanges(inserts(store.createArc(LION, NAME, "Leo")));
                throw new IllegalStateException("unwrapped");
            });
            fail();
        } catch (IllegalStateException expected) {
            assertTrue(store.allStatementsForSubject(-1, LION).isEmpty());
        }
        // Registering any JournalAccess, here a proxy that returns null for every call, makes the
        // store report itself as governed.
        internal.registerTripleStoreFeature(JournalAccess.class, (JournalAccess) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[] {JournalAccess.class}, (proxy, method, args) -> null));
        assertTrue(internal.isGoverned());
    }
}
