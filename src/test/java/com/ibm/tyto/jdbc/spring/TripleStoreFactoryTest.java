/*
 * Tests TripleStoreFactory on in-memory Derby databases. It checks that two stores built over one
 * database share its schema, and that a DatabaseVersionProxy routes each call by the version row
 * in SchemaVersionInfo. It also checks that replacing the index-creation bean with FALSE leaves
 * getCurrentVersion failing, and that SQL statistics are printed when switched on. The statistics
 * test starts a second JVM running main, which builds a store, applies one change and prints the
 * counts. Tests that need a clean database use their own name derived from DB.
 */
package com.ibm.tyto.jdbc.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galvofen.fabric.triples.Arc;
import com.galvofen.framework.triples.TripleStore;
import com.galvofen.framework.triples.changes.TripleChanges;
import com.galvofen.wsf.support.uri.CUri;
import com.galvofen.wsf.triples.store.DatabaseVersionProxy;
import com.galvofen.wsf.triples.store.TripleStoreInternal;
import com.ibm.tyto.instrumentation.SQLInstrumenter;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/** Building stores with TripleStoreFactory, and the schema-version proxy in front of them. */
public class TripleStoreFactoryTest {
    private static final String DB = "jdbc:derby:memory:TripleStoreFactoryTest";
    private static final DataSource DATA_SOURCE = new DriverManagerDataSource(DB + ";create=true");

    private static TripleStore newStore(DataSource dataSource) {
        TripleStoreFactory factory = new TripleStoreFactory();
        factory.setDataSource(dataSource);
        return factory.getObject();
    }

    @Test
    public void proxyPicksTheStoreOfTheSchemaVersion() throws Throwable {
        TripleStoreInternal seven = (TripleStoreInternal) newStore(DATA_SOURCE);
        // a second factory on the same database finds the schema in place
        TripleStoreInternal six = (TripleStoreInternal) newStore(DATA_SOURCE);
        assertNotSame(seven, six);
        // Each store registers a different String feature, so getFeature shows which store the
        // proxy called.
        seven.registerTripleStoreFeature(String.class, "7.0");
        six.registerTripleStoreFeature(String.class, "6.2");
        Map<String, TripleStoreInternal> stores = new HashMap<String, TripleStoreInternal>();
        stores.put("7.0", seven);
        stores.put("6.2", six);
        DatabaseVersionProxy interceptor = new DatabaseVersionProxy();
        JdbcTemplate template = new JdbcTemplate(DATA_SOURCE);
        interceptor.setJdbcTemplate(template);
        interceptor.setProxies(stores);
        // The proxy implements TripleStoreInternal and passes each call through the interceptor,
        // which reads SchemaVersionInfo through the template and picks the store mapped to
        // "major.minor". The test changes the row between calls and expects the next call to
        // follow it.
        ProxyFactory proxyFactory = new ProxyFactory(new Class[] {TripleStoreInternal.class});
        proxyFactory.addAdvice(interceptor);
        TripleStore store = (TripleStore) proxyFactory.getProxy();

        // A freshly created schema reads as 7.0. The updates below stay in the shared database for
        // anything else using DATA_SOURCE.
        assertEquals("7.0", store.getFeature(String.class));
        template.update("UPDATE SchemaVersionInfo SET MajorVersion = 6, MinorVersion = 2");
        assertEquals("6.2", store.getFeature(String.class));
        // No store is mapped to 8.0, so the call fails with a message naming the version found.
        template.update("UPDATE SchemaVersionInfo SET MajorVersion = 8, MinorVersion = 0");
        try {
            store.getFeature(String.class);
            fail();
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("Found version 8.0"));
        }
    }

    @Test
    public void noSchemaIsCreatedWhenIndexCreationIsReplaced() {
        TripleStoreFactory factory = new TripleStoreFactory() {
            {
                // Runs in the instance initializer, so the FALSE bean is registered before
                // setDataSource and getObject are called.
                registerSingleton("replaceable.createIndexes", Boolean.FALSE);
            }
        };
        // A database of its own, because on DATA_SOURCE the schema made earlier would already
        // exist.
        factory.setDataSource(new DriverManagerDataSource(DB + "Bare;create=true"));
        try {
            factory.getObject().getCurrentVersion();
            fail();
        } catch (DataAccessException expected) {
        }
    }

    /** Run in a JVM of its own with -Dtyto.stats=true: applies a change and prints the statistics. */
    public static void main(String[] args) {
        TripleStore store = newStore(new DriverManagerDataSource(DB + "Stats;create=true"));
        // One arc, with lion as subject and predicate and the literal "Leo", is enough to cause at
        // least one query and one insert.
        CUri lion = CUri.create("http://example.org/zoo#Lion");
        TripleChanges changes = new TripleChanges();
        changes.setInserts(Collections.<Arc>singletonList(store.createArc(lion, lion, "Leo")));
        store.applyChanges(changes);
        SQLInstrumenter.printAllStatistics();
    }

    @Test
    public void sqlStatisticsAreCollectedWhenSwitchedOn() throws Exception {
        // Starts the java binary of the running JVM with the same class path, so the child runs
        // main of this class with statistics switched on. Its stderr is merged into the output.
        Process child = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator
                + "java", "-Dtyto.stats=true", "-cp", System.getProperty("java.class.path"), getClass().getName())
                .redirectErrorStream(true).start();
        // The \A delimiter makes next() return the whole stream as one token. The output is read
        // before waitFor, so the child is not left blocking on a full pipe.
        String output = new Scanner(child.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        assertEquals(output, 0, child.waitFor());
        // (?s) lets .* span lines. Both counts must start with a nonzero digit, so at least one
        // query and one insert were counted.
        assertTrue(output, output.matches("(?s).*SQL Statistics - Queries: [1-9]\\d* Inserts: [1-9].*"));
    }
}
