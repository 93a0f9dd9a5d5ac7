/*
 * Loads the storage Spring bean file, adds a test data source under the name supplied.dataSource,
 * and takes the toInternal and toExternal converters from it. Tests turn TripleChanges into
 * StatementBeans and back and compare the arcs. They check that batching by a system property
 * gives the same beans, and they compare object type codes with a hand-built earlier converter
 * that writes plain literals to their own table. They also count the statement beans made from a
 * Jena model whose ontology must match its default namespace.
 */
package com.galvofen.wsf.triples.v70.dao.converters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.galvofen.fabric.triples.Arc;
import com.galvofen.fabric.triples.ChangeScriptImpl;
import com.galvofen.fabric.triples.TripleAssert;
import com.galvofen.framework.triples.changes.TripleChanges;
import com.galvofen.support.jena.WrappedModel;
import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;
import com.galvofen.wsf.triples.beans.StatementBean;
import com.galvofen.wsf.triples.dao.InternalChanges;
import com.galvofen.wsf.triples.dao.converters.ToExternal;
import com.galvofen.wsf.triples.dao.converters.ToInternal;
import com.galvofen.wsf.triples.dao.converters.UnsupportedContentException;
import com.galvofen.wsf.triples.v70.values.ValueSupplier;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.ibm.tyto.jdbc.database.TestDatabase;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;

/** The v70 converters as the store's Spring file wires them. */
public class ConvertersTest {
    private static final String NS = "http://ex.org/c#";
    private static final String XSD = "http://www.w3.org/2001/XMLSchema#";
    /**
     * Partition used for every conversion except the null-partition checks.
     */
    private static final CUri PARTITION = CUri.create("urn:partition:c");
    private static XmlBeanFactory _beans;
    private static ToInternal _toInternal;
    private static ToExternal _toExternal;

    @BeforeClass
    public static void wire() {
        _beans = new XmlBeanFactory(new ClassPathResource("com/ibm/tyto/jdbc/spring/jdbc-wsf-storage.beans.xml"));
        // XmlBeanFactory creates beans on first getBean, so the data source must be registered
        // before the converters are fetched.
        _beans.registerSingleton("supplied.dataSource", TestDatabase.create("ConvertersTest"));
        _toInternal = (ToInternal) _beans.getBean("toInternal");
        _toExternal = (ToExternal) _beans.getBean("toExternal");
    }

    private static Arc arc(String subject, TypedLexicalValue object) {
        return Arc.create(CUri.create(NS + subject), CUri.create(NS + "p"), object);
    }

    @Test
    public void changesBecomeStatementBeansAndBackTheSameArcs() {
        // Covers plain, typed, language-tagged and URI objects, one subject each.
        List<Arc> inserts = Arrays.asList(
                arc("plain", TypedLexicalValue.create("hello", null, null)),
                arc("int", TypedLexicalValue.create("42", XSD + "int", null)),
                arc("double", TypedLexicalValue.create("2.5", XSD + "double", null)),
                arc("string", TypedLexicalValue.create("text", XSD + "string", null)),
                arc("french", TypedLexicalValue.create("bonjour", null, "fr")),
                arc("german", TypedLexicalValue.create("hallo", null, "de")),
                arc("uri", TypedLexicalValue.forUri(CUri.create(NS + "other"))));
        // This arc reaches the converter through the change script rather than the inserts.
        Arc scripted = arc("any", TypedLexicalValue.create("1.5", XSD + "decimal", null));
        TripleChanges changes = new TripleChanges();
        changes.setInserts(inserts);
        ChangeScriptImpl script = new ChangeScriptImpl();
        script.addTripleOp(TripleAssert.create(scripted));
        changes.setChangeScript(script);

        List<StatementBean> beans = _toInternal.toInternalChanges(changes, PARTITION).getAssertedStatements();
        // Asserted beans list the inserts first and the scripted arc after them, so the arcs must
        // come back in that order.
        List<Arc> expected = new ArrayList<Arc>(inserts);
        expected.add(scripted);
        assertEquals(expected, _toExternal.toArcs(beans));
        // Beans 4 and 5 are the French and German literals; each language gets its own object type
        // code, 1001 and 1002.
        assertEquals(Integer.valueOf(1001), beans.get(4).getObjectType());
        assertEquals(Integer.valueOf(1002), beans.get(5).getObjectType());
    }

    @Test
    public void batchedConversionGivesTheSameStatementBeans() {
        Arc a = arc("a", TypedLexicalValue.create("1", XSD + "int", null));
        Arc b = arc("b", TypedLexicalValue.create("b", null, null));
        TripleChanges changes = new TripleChanges();
        changes.setInserts(Arrays.asList(a, b));
        // Arc b is both inserted and deleted, so the retracted list is compared too.
        changes.setDeletes(Arrays.asList(b));
        InternalChanges whole = _toInternal.toInternalChanges(changes, PARTITION);
        // Set only after the whole conversion, so the second call runs with at most two literals
        // per transaction and must give equal beans; clearing it in finally keeps it away from the
        // other tests.
        System.setProperty("fabric.storage.max-literals-in-tx", "2");
        try {
            InternalChanges batched = _toInternal.toInternalChanges(changes, PARTITION);
            assertEquals(whole.getAssertedStatements(), batched.getAssertedStatements());
            assertEquals(whole.getRetractedStatements(), batched.getRetractedStatements());
        } finally {
            System.clearProperty("fabric.storage.max-literals-in-tx");
        }
    }

    @Test
    public void earlierGenerationConverterStoresPlainLiteralsInTheirOwnTable() {
        com.galvofen.wsf.triples.dao.converters.ToInternalImpl converter = new com.galvofen.wsf.triples.dao.converters.ToInternalImpl();
        ValueSupplier values = (ValueSupplier) _beans.getBean("valueSupplier");
        // The one valueSupplier bean serves all four suppliers.
        converter.setSubjectSupplier(values);
        converter.setPredicateSupplier(values);
        converter.setObjectSupplier(values);
        converter.setPartitionSupplier(values);
        TripleChanges changes = new TripleChanges();
        changes.setInserts(Arrays.asList(arc("plain", TypedLexicalValue.create("salut", null, "fr"))));
        StatementBean bean = converter.toInternalChanges(changes, PARTITION).getAssertedStatements().get(0);
        // This converter gives a French literal type code 11, whereas the v70 converter gives
        // 1001.
        assertEquals(Integer.valueOf(11), bean.getObjectType());
        JdbcTemplate jdbc = (JdbcTemplate) _beans.getBean("jdbcTemplate");
        // The hash column holds the lexical form and the language joined by '@'.
        assertEquals("salut@fr", jdbc.queryForObject("SELECT hash FROM w_obj_lit_plain WHERE id = ?",
                new Object[] {bean.getObjectId()}, String.class));
        // with partitioning off, the partition is null and so is its id
        assertNull(converter.toInternalChanges(changes, null).getPartitionId());
        assertNull(_toInternal.toInternalChanges(changes, null).getPartitionId());
    }

    /**
     * Returns the number of statement beans made from the parsed Turtle.
     */
    private static int beansOf(String turtle) {
        Model model = ModelFactory.createDefaultModel().read(new ByteArrayInputStream(turtle.getBytes()), null, "TURTLE");
        return _toInternal.createStatementBeans(new WrappedModel(model), PARTITION).size();
    }

    @Test
    public void modelStatementsGetTheirOntologyUnlessItDiffersFromTheDefaultNamespace() {
        String prefixes = "@prefix : <" + NS + "> . @prefix base: <http://www.ibm.com/xmlns/prod/websphere/repository/base#> . ";
        // The text has four triples but gives five beans, so conversion adds one bean when the
        // ontology is the default namespace.
        assertEquals(5, beansOf(prefixes + ":a :p \"x\" ; :p :b . :b base:ontology <" + NS + "> ; :p 7 ."));
        try {
            // An ontology that names a namespace other than the default prefix's is refused.
            beansOf(prefixes + ":a :p \"x\" ; base:ontology <http://ex.org/elsewhere#> .");
            fail();
        } catch (UnsupportedContentException expected) {
        }
    }
}
