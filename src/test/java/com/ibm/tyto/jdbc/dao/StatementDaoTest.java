/*
 * Tests StatementDao directly, using ToInternal to convert TripleChanges into the DAO's form and
 * ToExternal to turn rows back into Arcs. All of these beans come from the store's Spring file
 * over a test database. Before each test the statement and version tables are emptied, so versions
 * and row counts start fresh. Helpers read a partition's namespace listing at a chosen version,
 * and rows() counts physical statement rows to show when a change reuses a row and when it adds
 * one.
 */
package com.ibm.tyto.jdbc.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galvofen.fabric.triples.Arc;
import com.galvofen.fabric.triples.ChangeScriptImpl;
import com.galvofen.fabric.triples.StatementPattern;
import com.galvofen.fabric.triples.TripleRetract;
import com.galvofen.framework.triples.ApplyChangesFailure;
import com.galvofen.framework.triples.changes.TripleChanges;
import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;
import com.galvofen.wsf.triples.assertions.TripleCondition;
import com.galvofen.wsf.triples.beans.StatementBean;
import com.galvofen.wsf.triples.changes.ApplyTripleChangesReport;
import com.galvofen.wsf.triples.condition.IConditionEvaluator;
import com.galvofen.wsf.triples.condition.internal.InternalAssertionFailure;
import com.galvofen.wsf.triples.dao.ListStatementPattern;
import com.galvofen.wsf.triples.dao.converters.ToExternal;
import com.galvofen.wsf.triples.dao.converters.ToInternal;
import com.ibm.tyto.jdbc.database.TestDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;

/** StatementDao with the converters, wired by the store's Spring file. */
public class StatementDaoTest {
    private static final String NS = "http://ex.org/t#";
    private static final CUri P1 = CUri.create("urn:partition:one");
    /**
     * Four arcs on subjects a to d with the same predicate p and plain literal objects.
     */
    private static final Arc A = arc("a", "x"), B = arc("b", "y"), C = arc("c", "z"), D = arc("d", "w");

    private static XmlBeanFactory _beans;
    private static StatementDao _dao;
    private static ToInternal _toInternal;
    private static JdbcTemplate _jdbc;

    @BeforeClass
    public static void wire() {
        _beans = new XmlBeanFactory(new ClassPathResource("com/ibm/tyto/jdbc/spring/jdbc-wsf-storage.beans.xml"));
        // Registered before the first getBean so the beans built from the file can find it under
        // that name.
        _beans.registerSingleton("supplied.dataSource", TestDatabase.create("StatementDaoTest"));
        _dao = (StatementDao) _beans.getBean("statementDao");
        _toInternal = (ToInternal) _beans.getBean("toInternal");
        _jdbc = (JdbcTemplate) _beans.getBean("jdbcTemplate");
    }

    @Before
    public void clear() {
        _jdbc.update("DELETE FROM w_statement");
        _jdbc.update("DELETE FROM w_version");
    }

    private static Arc arc(String subject, String value) {
        return Arc.create(CUri.create(NS + subject), CUri.create(NS + "p"), TypedLexicalValue.create(value, null, null));
    }

    private static TripleChanges changes(Collection<Arc> inserts, Collection<Arc> deletes) {
        TripleChanges changes = new TripleChanges();
        changes.setInserts(inserts);
        changes.setDeletes(deletes);
        return changes;
    }

    private int apply(CUri partition, Collection<Arc> inserts, Collection<Arc> deletes) {
        // Returns the version the DAO wrote for the change.
        return _dao.applyChangesUnconditionally(_toInternal.toInternalChanges(changes(inserts, deletes), partition));
    }

    private int apply(Collection<Arc> inserts, Collection<Arc> deletes) {
        return apply(P1, inserts, deletes);
    }

    private int id(CUri partition) {
        // The partition's stored value id, which the DAO calls take instead of the URI.
        return _toInternal.loadPartitionValue(partition).getId();
    }

    private Set<Arc> arcs(Collection<StatementBean> beans) {
        return new HashSet<Arc>(((ToExternal) _beans.getBean("toExternal")).toArcs(new ArrayList<StatementBean>(beans)));
    }

    private Set<Arc> at(CUri partition, int version) {
        // The arcs of namespace NS in the partition as of the given version, as a set.
        return arcs(_dao.listStatements(ListStatementPattern.forNamespace(version, CUri.create(NS)), id(partition)));
    }

    private static Set<Arc> set(Arc... arcs) {
        return new HashSet<Arc>(Arrays.asList(arcs));
    }

    private int rows() {
        return _jdbc.queryForInt("SELECT COUNT(*) FROM w_statement");
    }

    @Test
    public void applyChangesAssertsAndRetractsAtANewVersion() {
        int v1 = apply(Arrays.asList(A, B), Collections.<Arc>emptyList());
        int v2 = apply(Arrays.asList(C), Arrays.asList(A));
        assertTrue(v2 > v1);
        assertEquals(set(A, B), at(P1, v1));
        assertEquals(set(B, C), at(P1, v2));
        TripleChanges bySubject = new TripleChanges();
        ChangeScriptImpl script = new ChangeScriptImpl();
        // A retract pattern with only the subject set matches every statement about B, so only C
        // is left.
        script.addTripleOp(TripleRetract.create(StatementPattern.forArc(Arc.create(B.getSubject(), null, null))));
        bySubject.setChangeScript(script);
        int v3 = _dao.applyChangesUnconditionally(_toInternal.toInternalChanges(bySubject, P1));
        assertEquals(set(C), at(P1, v3));
    }

    @Test
    public void retractAndReassertInOneChangeRevivesTheRow() {
        int v1 = apply(Arrays.asList(A), Collections.<Arc>emptyList());
        // Inserting A twice and deleting it in the same change keeps A on its existing row, with
        // no net delete between the two versions.
        int v2 = apply(Arrays.asList(A, A), Arrays.asList(A));
        assertEquals(1, rows());
        assertEquals(set(A), at(P1, v2));
        assertTrue(_dao.listNetDeletes(v1, v2, id(P1)).isEmpty());
        // Once ended at an earlier version, the statement is asserted again in a new row.
        apply(Collections.<Arc>emptyList(), Arrays.asList(A));
        apply(Arrays.asList(A), Collections.<Arc>emptyList());
        assertEquals(2, rows());
    }

    @Test
    public void failedConditionsThrowWithTheirReport() {
        TripleChanges forced = changes(Arrays.asList(A), Collections.<Arc>emptyList());
        forced.getPreconditions().add(new TripleCondition("triple.assertion.forceFailure", "forced"));
        try {
            _dao.applyChangesUnconditionally(_toInternal.toInternalChanges(forced, P1));
            fail();
        } catch (ApplyChangesFailure e) {
            // The forced precondition fails before the evaluator is involved, and the thrown
            // failure carries a report marked forced.
            assertTrue(e.getReport().isForcedFailure());
        }
        TripleChanges checked = changes(Arrays.asList(B), Collections.<Arc>emptyList());
        checked.getPostconditions().add(new TripleCondition("unique", "b is not unique"));
        // Fails every condition and gives the write version as the failure's context.
        IConditionEvaluator failing = new IConditionEvaluator() {
            public void execute(TripleCondition condition, Integer writeVersion) {
                throw new InternalAssertionFailure(Arrays.asList(writeVersion));
            }
        };
        try {
            _dao.applyChanges(_toInternal.toInternalChanges(checked, P1), failing);
            fail();
        } catch (ApplyChangesFailure e) {
            ApplyTripleChangesReport report = e.getReport();
            assertTrue(report.isFailure());
            // The report lists the condition's message as the cause and the write version as its
            // context.
            assertEquals(Arrays.asList("b is not unique"), report.getFailedAssertionCauses());
            assertEquals(Arrays.asList(Arrays.asList(report.getWriteVersion())), report.getFailedAssertionContexts());
        }
    }

    @Test
    public void netInsertsAndDeletesBetweenVersions() {
        int v1 = apply(Arrays.asList(A, B), Collections.<Arc>emptyList());
        int v2 = apply(Arrays.asList(C), Arrays.asList(A));
        int v3 = apply(Arrays.asList(D), Arrays.asList(C));
        int p1 = id(P1);
        // From {A, B} at v1 to {B, D} at v3: C was added and removed inside the range, so the net
        // insert is D and the net delete is A.
        assertEquals(set(D), arcs(_dao.listNetInserts(v1, v3, p1)));
        assertEquals(set(A), arcs(_dao.listNetDeletes(v1, v3, p1)));
        // From {B, C} at v2 the only net delete is C.
        assertEquals(set(C), arcs(_dao.listNetDeletes(v2, v3, p1)));
    }

    @Test
    public void revertToVersionRestoresItsStatements() {
        int v1 = apply(Arrays.asList(A), Collections.<Arc>emptyList());
        apply(Arrays.asList(B), Arrays.asList(A));
        // Returns the new version at which A is current again; one row is left, so B's row does
        // not remain beside A's.
        int v3 = _dao.revertToVersion(v1, id(P1));
        assertEquals(set(A), at(P1, v3));
        assertEquals(1, rows());
    }

    @Test
    public void clonePartitionCopiesStatementsAndVersions() {
        CUri p2 = CUri.create("urn:partition:two");
        apply(Arrays.asList(A), Collections.<Arc>emptyList());
        int v2 = apply(Arrays.asList(B), Collections.<Arc>emptyList());
        apply(p2, Arrays.asList(C), Collections.<Arc>emptyList());
        _dao.clonePartition(id(P1), id(p2));
        // p2's own C is gone after the clone, and p2 shows P1's state at P1's versions.
        assertEquals(set(A, B), at(p2, v2));
        int v4 = apply(Collections.<Arc>emptyList(), Arrays.asList(A));
        _dao.clonePartition(id(P1), id(p2));
        // Cloning again copies the later delete too, while reading at v2 still gives the older
        // state.
        assertEquals(set(B), at(p2, v4));
        assertEquals(set(A, B), at(p2, v2));
        // P1's two rows for A and B plus their two copies in p2; C's row is not kept.
        assertEquals(4, rows());
    }
}
