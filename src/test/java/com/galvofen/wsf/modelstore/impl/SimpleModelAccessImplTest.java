/*
 * Tests SimpleModelAccessImpl against a triple store that TripleStoreFactory builds over an
 * in-memory Derby database. One static instance is created and given a small shop ontology before
 * any test runs, so every test reads and writes the same store. The ontology's items property
 * carries an RDQL query. Helpers build ModelChanges from assert operations, so tests can add
 * typed, labelled subjects and then read them back through queries, property maps, change lists,
 * reverts, commit times and namespace downloads. Versions grow with each apply. For that reason,
 * tests compare only against versions they captured themselves and never against fixed numbers.
 */
package com.galvofen.wsf.modelstore.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galvofen.framework.model.ModelContent;
import com.galvofen.framework.model.ModelQuery;
import com.galvofen.framework.model.changes.ChangeOperation;
import com.galvofen.framework.model.changes.ModelChanges;
import com.galvofen.framework.model.metadata.MetadataRegistry;
import com.galvofen.wsf.modelstore.ApplyModelChangesFailure;
import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;
import com.galvofen.wsf.triples.assertions.TripleCondition;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.vocabulary.RDFS;
import com.ibm.tyto.jdbc.spring.TripleStoreFactory;
import com.ibm.tyto.query.result.ModelQueryResult;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/** Model access through SimpleModelAccessImpl over a store from the factory; each test has its own subjects. */
public class SimpleModelAccessImplTest {
    /**
     * Namespace of the ontology and of every subject that u() builds.
     */
    private static final String NS = "http://ex.org/shop#";
    /**
     * rdf:type is spelled out in full because both the RDQL text and assertArc take it as a plain
     * URI.
     */
    private static final String TYPE = "http://www.w3.org/1999/02/22-rdf-syntax-ns#type";
    private static final String PREFIXES = "@prefix owl: <http://www.w3.org/2002/07/owl#> .\n"
            + "@prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> .\n";
    /**
     * Book is a subclass of Item, and Pen stands apart from both; items carries an RDQL query over
     * Item, and the named-query test expects a Book subject to come back through it.
     */
    private static final String ONTOLOGY = PREFIXES + "@prefix : <" + NS + "> .\n"
            + ":Item a owl:Class .\n:Book a owl:Class ; rdfs:subClassOf :Item .\n:Pen a owl:Class .\n"
            + ":label a owl:DatatypeProperty .\n"
            + ":items <" + MetadataRegistry.QUERY_PROPERTY + "> \"select ?i where (?i <" + TYPE + "> <" + NS + "Item>)\" .\n";

    /**
     * Set once in replaceTheOntology and kept for every test, so data and versions from one test
     * remain visible to the next.
     */
    private static SimpleModelAccessImpl _model;

    /**
     * Gives each test a fresh directory, which the rescue test writes into.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void replaceTheOntology() {
        TripleStoreFactory factory = new TripleStoreFactory();
        // The database name is specific to this class, and create=true builds the in-memory
        // database on first connection.
        factory.setDataSource(new DriverManagerDataSource("jdbc:derby:memory:SimpleModelAccessImplTest;create=true"));
        _model = new SimpleModelAccessImpl();
        _model.setTripleStore(factory.getObject());
        // The triple store is set before initialize, and the ontology is loaded only after both.
        _model.initialize();
        _model.replaceNamespace(content(NS, ONTOLOGY));
    }

    private static ModelContent content(String ns, String turtle) {
        // The Turtle text is turned into bytes with the platform charset; the texts here are
        // ASCII, so the encoding does not change them.
        return new ModelContent(CUri.create(ns), new ByteArrayInputStream(turtle.getBytes()), -1);
    }

    private static CUri u(String name) {
        return CUri.create(NS + name);
    }

    private static ChangeOperation label(String subject, String label) {
        // A null datatype and a null language make the label a plain literal.
        return ChangeOperation.assertArc(u(subject), u("label"), TypedLexicalValue.create(label, null, null));
    }

    private static ModelChanges changes(ChangeOperation... operations) {
        ModelChanges changes = new ModelChanges();
        changes.addAllOperations(Arrays.asList(operations));
        return changes;
    }

    /**
     * Both operations sit in one ModelChanges, so the label and the type commit together, and the
     * returned version covers both.
     */
    private static long add(String subject, String type, String label) {
        return _model.applyChanges(changes(label(subject, label),
                ChangeOperation.assertArc(u(subject), CUri.create(TYPE), TypedLexicalValue.forUri(u(type)))));
    }

    private static Model parse(InputStream turtle) {
        return ModelFactory.createDefaultModel().read(turtle, null, "TURTLE");
    }

    /**
     * Jena's containsResource is true when the resource occurs in any statement of m; in these
     * one-line ontologies, that happens only for the declared class.
     */
    private static boolean isClass(Model m, String ns, String name) {
        return m.containsResource(m.createResource(ns + name));
    }

    @Test
    public void replacingANamespaceSwapsItsContentAndKeepsTheOldVersion() {
        String ns = "http://ex.org/colours#";
        // Each replace commits a new version, so v1 is earlier than v2 and both can still be read.
        long v1 = _model.replaceNamespace(content(ns, PREFIXES + "@prefix : <" + ns + "> .\n:Red a owl:Class .\n"));
        long v2 = _model.replaceNamespace(content(ns, PREFIXES + "@prefix : <" + ns + "> .\n:Blue a owl:Class .\n"));
        Model now = parse(_model.downloadNamespace(v2, ns).asInputStream());
        assertTrue(isClass(now, ns, "Blue"));
        assertFalse(isClass(now, ns, "Red"));
        // The older version still downloads with its own content after the replacement.
        assertTrue(isClass(parse(_model.downloadNamespace(v1, ns).asInputStream()), ns, "Red"));
        assertFalse(_model.isNamespaceEmpty(v2, URI.create(ns)));
    }

    @Test
    public void rescueWritesEachNamespaceToAFile() throws Exception {
        _model.rescueContents(folder.getRoot());
        Model m = parse(new FileInputStream(folder.getRoot().getPath() + "/http___ex_org_shop_.ttl"));
        assertTrue(m.contains(m.createResource(NS + "Book"), RDFS.subClassOf, m.createResource(NS + "Item")));
    }

    @Test
    public void hasSchemaKnowsTheReplacedNamespacesOnly() {
        assertTrue(_model.hasSchema(NS));
        assertFalse(_model.hasSchema("http://ex.org/other#"));
        // An empty namespace string is reported as having no schema.
        assertFalse(_model.hasSchema(""));
    }

    @Test
    public void explicitQueriesFindResultsAndProperties() {
        add("pen1", "Pen", "blue");
        // The first argument names the query, and the second is its RDQL text.
        ModelQuery pens = _model.explicitQuery("pens", "select ?p where (?p <" + TYPE + "> <" + NS + "Pen>)");
        assertEquals(Arrays.asList(u("pen1")), _model.find(CUri.class, pens));
        // The array form takes one class per result column; this query has one column.
        assertEquals(Arrays.asList(u("pen1")), _model.find(new Class[] {CUri.class}, pens));
        ModelQueryResult all = _model.findAll(pens);
        assertTrue(all.asTripleResults().next());
        // Result columns are numbered from 1.
        assertEquals(NS + "pen1", all.getLexical(1));

        Map<CUri, Map<CUri, Set<Object>>> props = _model.findProperties(pens, Collections.singleton(u("label")));
        assertEquals(Collections.singletonMap(u("pen1"), Collections.singletonMap(u("label"),
                Collections.singleton((Object) "blue"))), props);
        // Version -1 reads the current state, as the date test confirms for the modified date.
        assertEquals(Arrays.asList((Object) "blue"), _model.getAllProperties(-1, u("pen1").asUri()).get(u("label").asUri()));
    }

    @Test
    public void namedQueriesRunTheSchemasRdqlAtTheirVersion() {
        long before = _model.getCurrentVersion();
        add("book1", "Book", "novel");
        ModelQuery items = _model.namedQuery(NS + "items");
        assertTrue(_model.find(CUri.class, items).contains(u("book1")));
        // Setting the version back to the one read before the add runs the same query without
        // book1.
        items.setVersion(before);
        assertFalse(_model.find(CUri.class, items).contains(u("book1")));
    }

    @Test
    public void changesAreTestedAppliedAndListed() {
        long before = _model.getCurrentVersion();
        ModelChanges changes = changes(label("c1", "one"));
        // Testing changes commits nothing, as the unchanged current version on the next line
        // shows.
        assertFalse(_model.testChanges(changes).isFailure());
        assertEquals(before, _model.getCurrentVersion());
        long after = _model.applyChanges(changes);
        assertEquals(after, _model.getCurrentVersion());

        // The range from before to after holds exactly the single label assert applied here.
        List<ChangeOperation> listed = _model.listChanges(before, after).getOperations();
        assertEquals(1, listed.size());
        assertTrue(listed.get(0).isAssert());
        assertEquals(u("c1"), listed.get(0).getSubject());
        assertEquals("one", listed.get(0).getObject().getLexicalForm());
    }

    @Test
    public void aFailingPreconditionStopsTheChanges() {
        long before = _model.getCurrentVersion();
        ModelChanges changes = changes(label("c2", "two"));
        // This condition type makes the precondition fail with the message "refused".
        changes.getPreConditions().add(new TripleCondition("triple.assertion.forceFailure", "refused"));
        assertTrue(_model.testChanges(changes).isFailure());
        try {
            _model.applyChanges(changes);
            fail();
        } catch (ApplyModelChangesFailure expected) {
        }
        assertEquals(before, _model.getCurrentVersion());
        // The refused apply left no property for c2 at the current version.
        assertTrue(_model.loadRawProperties(-1, u("c2")).isEmpty());
    }

    @Test
    public void revertBringsBackTheContentOfAVersion() {
        long kept = add("r1", "Item", "kept");
        // The retract with a null object and the new label commit together, so "kept" is replaced
        // by "lost" in one version.
        _model.applyChanges(changes(ChangeOperation.retractArc(u("r1"), u("label"), null), label("r1", "lost")));
        _model.revertToVersion(kept);
        // Reverting commits a new, higher version that holds the old content; it does not move the
        // version counter back.
        assertTrue(_model.getCurrentVersion() > kept);
        assertEquals(Arrays.asList((Object) "kept"), _model.getAllProperties(-1, u("r1").asUri()).get(u("label").asUri()));
    }

    @Test
    public void createdAndModifiedDatesAreCommitTimes() throws Exception {
        long created = add("d1", "Item", "one");
        // The pause makes the two commits get different, ordered commit times.
        Thread.sleep(20);
        long modified = _model.applyChanges(changes(label("d1", "two")));
        Date createdAt = _model.getCommitTime(created);
        assertTrue(createdAt.before(_model.getCommitTime(modified)));
        URI d1 = u("d1").asUri();
        assertEquals(createdAt, _model.getCreatedDateForSubject(-1, d1));
        assertEquals(_model.getCommitTime(modified), _model.getModifiedDateForSubject(-1, d1));
        // Read at the creating version, the last modification is the creation itself.
        assertEquals(createdAt, _model.getModifiedDateForSubject(created, d1));
        // One version before creation, the subject does not exist, so there is no date.
        assertNull(_model.getCreatedDateForSubject(created - 1, d1));
        assertNull(_model.getModifiedDateForSubject(-1, u("nothing").asUri()));
    }

    @Test
    public void refusedCalls() {
        ModelQuery query = _model.explicitQuery("any", "select ?s where (?s <" + TYPE + "> ?t)");
        try {
            // Two classes for a query with one result column are refused.
            _model.find(new Class[] {CUri.class, CUri.class}, query);
            fail("two result columns");
        } catch (IllegalArgumentException expected) {
        }
        ModelQueryResult all = _model.findAll(query);
        all.asTripleResults().next();
        try {
            // Results from findAll give lexical values only; converting a column to an object is
            // refused.
            all.asThing(1, Object.class);
            fail("no things from findAll");
        } catch (UnsupportedOperationException expected) {
        }
        long current = _model.getCurrentVersion();
        try {
            // A range whose end is before its start is refused.
            _model.listChanges(current, current - 1);
            fail("backwards");
        } catch (IndexOutOfBoundsException expected) {
        }
        try {
            // A version past the current one is refused here with IllegalArgumentException, while
            // getCommitTime below throws IndexOutOfBoundsException for the same version.
            _model.revertToVersion(current + 5);
            fail("no such version");
        } catch (IllegalArgumentException expected) {
        }
        try {
            _model.getCommitTime(current + 5);
            fail("no such version");
        } catch (IndexOutOfBoundsException expected) {
        }
        try {
            // This store was built without governance, so the governed apply fails with this exact
            // message.
            _model.governedApplyChanges(changes(label("g", "x")), null);
            fail("ungoverned");
        } catch (RuntimeException expected) {
            assertEquals("The repository is ungoverned.", expected.getMessage());
        }
    }
}
