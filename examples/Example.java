/*
 * Sets up a triple store over an in-memory Derby database and uses it at two levels. First it
 * loads a Turtle namespace, applies one inserted arc as a change and prints the (?who, ?what) rows
 * of an RDQL query. Then a model access wraps the same store, and a read-write session creates a
 * typed thing, commits it and finds it with an explicit rdf:type query.
 */
import com.galvofen.framework.triples.SubsetSpecification;
import com.galvofen.framework.triples.TripleStore;
import com.galvofen.framework.triples.changes.TripleChanges;
import com.galvofen.wsf.model.IThing;
import com.galvofen.wsf.modelstore.InstanceAccess;
import com.galvofen.wsf.modelstore.SessionMode;
import com.galvofen.wsf.modelstore.impl.SimpleModelAccessImpl;
import com.galvofen.wsf.modelstore.typefamily.GenericInterfaceFamily;
import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;
import com.ibm.tyto.jdbc.spring.TripleStoreFactory;

import java.io.ByteArrayInputStream;
import java.util.Collections;

import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Builds a triple store on an in-memory Derby database, loads a small Turtle namespace, applies a
 * change and prints the rows of an RDQL query; then creates and commits a thing in a session
 * and finds it with a query.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        TripleStoreFactory factory = new TripleStoreFactory();
        // With create=true, Derby creates the in-memory database named example if it does not
        // exist, so no files are needed.
        factory.setDataSource(new DriverManagerDataSource("jdbc:derby:memory:example;create=true"));
        TripleStore store = factory.getObject();

        String ns = "http://example.org/zoo#";
        // The prefix binds ":" to ns, so :Lion expands to ns + "Lion", the same URI that the later
        // CUri.create calls build.
        String turtle = "@prefix : <" + ns + "> .\n"
                + ":Lion :eats :Zebra .\n"
                + ":Zebra :eats :Grass .\n";
        long version = store.replaceNamespace(ns, new ByteArrayInputStream(turtle.getBytes("UTF-8")));
        System.out.println("Namespace " + ns + " loaded as version " + version);

        TripleChanges changes = new TripleChanges();
        changes.setInserts(Collections.singletonList(
                store.createArc(CUri.create(ns + "Lion"), CUri.create(ns + "eats"), CUri.create(ns + "Gnu"))));
        System.out.println("Change applied as version " + store.applyChanges(changes));

        SubsetSpecification query = new SubsetSpecification();
        query.setRdqlQuery("select ?who, ?what where (?who <" + ns + "eats> ?what)");
        for (TypedLexicalValue[] row : store.resultsForQuery(query)) {
            // row[0] holds ?who and row[1] holds ?what, in the order of the select list.
            System.out.println(row[0].getLexicalForm() + " eats " + row[1].getLexicalForm());
        }

        SimpleModelAccessImpl model = new SimpleModelAccessImpl();
        model.setTripleStore(store);
        // initialize runs after setTripleStore, so the model works on the store loaded above.
        model.initialize();
        InstanceAccess session = model.createSession(-1L, SessionMode.READ_WRITE_SESSION, new GenericInterfaceFamily());
        session.createCreateOperation(CUri.create(ns + "Okapi")).setOntType(CUri.create(ns + "Animal")).create();
        session.commit();
        // The version is read after commit, so it is taken once the session's create has been
        // committed.
        System.out.println("Session committed as version " + model.getCurrentVersion());
        for (Object thing : session.find(new Class[] { IThing.class }, session.explicitQuery("animals",
                "select ?a where (?a <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <" + ns + "Animal>)"))) {
            // The cast holds only because IThing is the sole class passed to find.
            System.out.println("Found animal " + ((IThing) thing).getURI());
        }
        model.close();
    }
}
