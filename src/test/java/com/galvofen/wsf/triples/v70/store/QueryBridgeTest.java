/*
 * Wires the storage beans over a test database and writes two versions of statements with the
 * StatementDao. The first version holds three subjects, each with a name, age and score, plus two
 * knows arcs; the second adds a fourth name. Tests query these through IQueryBridge in two ways:
 * as RDQL in a SubsetSpecification, and as hand-built TripleQuery objects with node constraints.
 * _v1 and _v2 let them compare what each version sees. All tests share the static bridge, so the
 * transform one test registers stays in place; it only rewrites result nodes named ?onlyA.
 */
package com.galvofen.wsf.triples.v70.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertTrue;

import com.galvofen.fabric.triples.Arc;
import com.galvofen.framework.triples.SubsetSpecification;
import com.galvofen.framework.triples.changes.TripleChanges;
import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;
import com.galvofen.wsf.triples.dao.converters.ToInternal;
import com.galvofen.wsf.triples.store.IQueryBridge;
import com.ibm.tyto.jdbc.dao.StatementDao;
import com.ibm.tyto.jdbc.database.TestDatabase;
import com.ibm.tyto.query.model.ExactConstraint;
import com.ibm.tyto.query.model.LikeConstraint;
import com.ibm.tyto.query.model.NodeConstraint;
import com.ibm.tyto.query.model.NotInConstraint;
import com.ibm.tyto.query.model.OneOfConstraint;
import com.ibm.tyto.query.model.QueryArc;
import com.ibm.tyto.query.model.QueryNode;
import com.ibm.tyto.query.model.QueryTransform;
import com.ibm.tyto.query.model.RangeConstraint;
import com.ibm.tyto.query.model.SubQueryConstraint;
import com.ibm.tyto.query.model.TripleQuery;
import com.ibm.tyto.query.result.TripleResultSet;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.core.io.ClassPathResource;

/**
 * Queries through the QueryBridge wired by the Spring file, over statements written by the
 * StatementDao.
 */
public class QueryBridgeTest {
    private static final String NS = "http://ex.org/t#";
    private static final String STR = "http://www.w3.org/2001/XMLSchema#string";
    private static final String INT = "http://www.w3.org/2001/XMLSchema#int";
    private static final String LONG = "http://www.w3.org/2001/XMLSchema#long";
    /**
     * The anyURI datatype serves as the type for exact matches on URIs.
     */
    private static final String URI = "http://www.w3.org/2001/XMLSchema#anyURI";
    private static final CUri PARTITION = CUri.create("http://ex.org/partition#p");

    private static IQueryBridge _bridge;
    private static int _v1;
    private static int _v2;

    @BeforeClass
    public static void writeStatements() {
        XmlBeanFactory beans = new XmlBeanFactory(
                new ClassPathResource("com/ibm/tyto/jdbc/spring/jdbc-wsf-storage.beans.xml"));
        beans.registerSingleton("supplied.dataSource", TestDatabase.create("QueryBridgeTest"));
        _bridge = (IQueryBridge) beans.getBean("queryBridge");
        StatementDao dao = (StatementDao) beans.getBean("statementDao");
        ToInternal toInternal = (ToInternal) beans.getBean("toInternal");
        // i=0 gives a with name alpha, age 25 and score 10; i=1 gives b with Beta, 35 and 20; i=2
        // gives c with beth, 45 and 30.
        String[] names = { "alpha", "Beta", "beth" };
        // Nine property arcs plus the two knows arcs at indexes 9 and 10 make eleven.
        Arc[] arcs = new Arc[11];
        for (int i = 0; i < 3; i++) {
            CUri s = uri("abc".substring(i, i + 1));
            arcs[3 * i] = Arc.create(s, uri("name"), TypedLexicalValue.create(names[i], STR, null));
            // The addition runs before the concatenation, so for i=1 the text is "35", not "2510".
            arcs[3 * i + 1] = Arc.create(s, uri("age"), TypedLexicalValue.create(25 + 10 * i + "", INT, null));
            arcs[3 * i + 2] = Arc.create(s, uri("score"), TypedLexicalValue.create(10 + 10 * i + "", LONG, null));
        }
        arcs[9] = Arc.create(uri("a"), uri("knows"), TypedLexicalValue.forUri(uri("b")));
        arcs[10] = Arc.create(uri("b"), uri("knows"), TypedLexicalValue.forUri(uri("c")));
        // Each apply returns the version its changes created.
        _v1 = apply(dao, toInternal, arcs);
        _v2 = apply(dao, toInternal, Arc.create(uri("d"), uri("name"), TypedLexicalValue.create("delta", STR, null)));
    }

    private static int apply(StatementDao dao, ToInternal toInternal, Arc... arcs) {
        TripleChanges changes = new TripleChanges();
        changes.setInserts(Arrays.asList(arcs));
        return dao.applyChangesUnconditionally(toInternal.toInternalChanges(changes, PARTITION));
    }

    private static CUri uri(String local) {
        return CUri.create(NS + local);
    }

    /**
     * The params map binds parameters such as ?_0 to values, and the partition limits the query.
     */
    private static List rdql(long version, String rdql, Map params) {
        SubsetSpecification spec = new SubsetSpecification();
        spec.setRdqlQuery(rdql);
        spec.setParams(params);
        spec.setPartition(PARTITION);
        return _bridge.find(version, spec);
    }

    /** Local names of the subjects of (?s predicate ?o) under the constraints, at v1. */
    private static TreeSet<String> subjects(String predicate, NodeConstraint onS, NodeConstraint onO) {
        TripleQuery query = new TripleQuery();
        QueryArc arc = query.arc("?s", "p", "?o");
        arc.getPredicate().setExact(URI, NS + predicate);
        // Pinned to _v1, so d, which was added later, is never a result.
        arc.setEffectiveAt(_v1);
        arc.getSubject().setConstraint(onS);
        arc.getObject().setConstraint(onO);
        query.addResult("?s");
        TreeSet<String> names = new TreeSet<String>();
        for (String s : _bridge.find(query, PARTITION).listAs(1, String.class)) {
            // Stripping the namespace lets the tests compare plain local names.
            names.add(s.substring(NS.length()));
        }
        return names;
    }

    private static TreeSet<String> set(String... names) {
        return new TreeSet<String>(Arrays.asList(names));
    }

    @Test
    public void rdqlJoinsArcsOnBoundParameterAndLiterals() {
        List rows = rdql(_v1, "SELECT ?y, ?n WHERE (?_0 <" + NS + "knows> ?y), (?y <" + NS + "name> ?n)",
                Collections.singletonMap("_0", uri("a")));
        // a knows b, and b's name is Beta, so exactly one row comes back.
        assertEquals(Arrays.asList(Arrays.asList(TypedLexicalValue.forUri(uri("b")),
                TypedLexicalValue.create("Beta", STR, null))), rows);

        // The literal 'beth' is matched in the comma-separated arc form and gives c.
        rows = rdql(_v1, "select ?x where (?x, <" + NS + "name>, 'beth')", null);
        assertEquals(Arrays.asList(Arrays.asList(TypedLexicalValue.forUri(uri("c")))), rows);
    }

    @Test
    public void registeredTransformRewritesTheParsedQuery() {
        _bridge.registerTransform(new QueryTransform() {
            public void transform(TripleQuery query) {
                for (QueryNode node : query.results()) {
                    if ("?onlyA".equals(node.getSymbol())) {
                        node.setExact(URI, NS + "a");
                    }
                }
            }
        });
        // Without the transform, ?onlyA would match a, b and c; fixing it to a leaves one row.
        assertEquals(1, rdql(_v1, "SELECT ?onlyA WHERE (?onlyA <" + NS + "age> ?x)", null).size());
    }

    @Test
    public void constraintsSelectTheRightSubjects() {
        assertEquals(set("b"), subjects("name", null, new ExactConstraint(STR, "Beta")));
        // "nobody" matches no one and is simply not found.
        assertEquals(set("a", "c"), subjects("name", null, new OneOfConstraint(STR, "alpha", "beth", "nobody")));
        assertEquals(set("b", "c"), subjects("name", null, new NotInConstraint(STR, "alpha")));
        // As the expected sets show, the plain pattern matches only lowercase beth, the first flag
        // adds Beta, and setting both flags leaves only the non-matching alpha.
        assertEquals(set("c"), subjects("name", null, new LikeConstraint("be%", false, false)));
        assertEquals(set("b", "c"), subjects("name", null, new LikeConstraint("be%", true, false)));
        assertEquals(set("a"), subjects("name", null, new LikeConstraint("be%", true, true)));

        RangeConstraint ages = new RangeConstraint(INT);
        // Only ages 35 and 45 are above 30, which gives b and c.
        RangeConstraint.GREATER_THAN.restrict(ages, 30);
        assertEquals(set("b", "c"), subjects("age", null, ages));
        RangeConstraint scores = new RangeConstraint(LONG);
        // A long bound matches the long scores; only 30 is above 25, which gives c.
        RangeConstraint.GREATER_THAN.restrict(scores, 25L);
        assertEquals(set("c"), subjects("score", null, scores));
    }

    @Test
    public void resultColumnsReadAsTypedValues() {
        TripleQuery query = new TripleQuery();
        query.arc("?s", "p", "?o").getPredicate().setExact(URI, uri("age"));
        // Age 35 belongs only to b.
        query.arcs().get(0).getObject().setExact(INT, 35);
        query.addResult("?o");
        query.addResult("?s");
        TripleResultSet results = _bridge.find(query, PARTITION);
        assertTrue(results.next());
        // Columns follow the addResult order, so ?o is column 1 and ?s is column 2.
        assertEquals(Integer.valueOf(35), results.getAs(1, Integer.class));
        assertEquals(NS + "b", results.getLexical(2));
        try {
            // The subject column holds a URI and cannot be read as an Integer.
            results.getAs(2, Integer.class);
            fail();
        } catch (ClassCastException expected) {
        }
        // Only one subject has age 35, so there is no second row.
        assertFalse(results.next());
    }

    @Test
    public void subQueryConstraintSelectsSubjectsInOrNotInItsResults() {
        TripleQuery knowers = new TripleQuery();
        knowers.arc("?k", "p", "?o").getPredicate().setExact(URI, NS + "knows");
        knowers.addResult("?k");
        // a and b are the subjects of knows arcs; the false flag keeps subjects in that set, and
        // the true flag keeps only c.
        assertEquals(set("a", "b"), subjects("name", new SubQueryConstraint(URI, knowers, false), null));
        assertEquals(set("c"), subjects("name", new SubQueryConstraint(URI, knowers, true), null));
    }

    @Test
    public void olderVersionDoesNotSeeLaterAssert() {
        String names = "SELECT ?s WHERE (?s <" + NS + "name> ?n)";
        // At _v1 a, b and c have names; _v2 adds d.
        assertEquals(3, rdql(_v1, names, null).size());
        assertEquals(4, rdql(_v2, names, null).size());
    }

    @Test
    public void unknownPredicateOrPartitionGivesNoRows() {
        assertTrue(rdql(_v2, "SELECT ?s WHERE (?s <" + NS + "unknown> ?n)", null).isEmpty());
        TripleQuery query = new TripleQuery();
        query.arc("?s", "?p", "?o");
        query.addResult("?s");
        // Even an arc with no constants finds nothing in a partition with no statements.
        assertEquals(0, _bridge.find(query, CUri.create("http://ex.org/partition#none")).size());
    }
}
