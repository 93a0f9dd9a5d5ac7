/*
 * Checks the model layer over a triple store built from a test database. Setup replaces the
 * ontology twice on one shared delegate, giving two schema versions whose metadata registries,
 * downloads and queries the tests compare. Tests on the shared delegate add instances with
 * applyChanges, so assertions that other tests' instances could disturb use contains or
 * containsAll rather than exact lists. Tests that need a schema of their own build another
 * delegate on the same data source and set a partition of their own before replacing its
 * namespace.
 */
package com.galvofen.wsf.modelstore.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galvofen.framework.model.ModelContent;
import com.galvofen.framework.model.ModelException;
import com.galvofen.framework.model.changes.ChangeOperation;
import com.galvofen.framework.model.changes.ModelChanges;
import com.galvofen.framework.model.metadata.MetadataRegistry;
import com.galvofen.framework.model.metadata.PropertyInfo;
import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.ibm.tyto.jdbc.database.TestDatabase;
import com.ibm.tyto.jdbc.spring.TripleStoreFactory;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.sql.DataSource;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The model layer over a store from the factory: ontologies replaced in, metadata per schema
 * epoch, downloads, and queries widened by the registered experts.
 */
public class OwlAwareDelegateTest {
    private static final String NS = "http://ex.org/ont#";
    private static final String RDF_TYPE = "http://www.w3.org/1999/02/22-rdf-syntax-ns#type";
    private static final String PREFIXES = "@prefix : <" + NS + "> .\n"
            + "@prefix owl: <http://www.w3.org/2002/07/owl#> .\n"
            + "@prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> .\n"
            + "@prefix xsd: <http://www.w3.org/2001/XMLSchema#> .\n";
    /**
     * Vehicle, Car and SportsCar form a chain, so Vehicle has two subclasses and SportsCar two
     * superclasses; driver is a subproperty of owner; vehicles carries a named query whose RDQL
     * selects instances typed Vehicle.
     */
    private static final String ONTOLOGY = PREFIXES
            + ":Vehicle a owl:Class .\n"
            + ":Car a owl:Class ; rdfs:subClassOf :Vehicle .\n"
            + ":SportsCar a owl:Class ; rdfs:subClassOf :Car .\n"
            + ":owner a owl:ObjectProperty ; rdfs:range :Person .\n"
            + ":driver rdfs:subPropertyOf :owner .\n"
            + ":name a owl:DatatypeProperty , owl:FunctionalProperty ; rdfs:range xsd:string .\n"
            + ":vehicles <" + MetadataRegistry.QUERY_PROPERTY + "> \"select ?v where (?v <" + RDF_TYPE + "> <"
            + NS + "Vehicle>)\" .\n";
    /**
     * Appended only in the second replacement, so only the schema at _v2 knows Truck.
     */
    private static final String TRUCK = ":Truck a owl:Class ; rdfs:subClassOf :Vehicle .\n";

    private static DataSource _dataSource;
    private static OwlAwareDelegate _delegate;
    /**
     * Versions returned by the two replacements: _v1 has the schema without Truck, _v2 the one
     * with it.
     */
    private static long _v1;
    private static long _v2;

    @BeforeClass
    public static void replaceOntologyTwice() {
        _dataSource = TestDatabase.create("owlAwareDelegate");
        _delegate = newDelegate();
        _v1 = _delegate.replaceNamespace(content(ONTOLOGY), true);
        _v2 = _delegate.replaceNamespace(content(ONTOLOGY + TRUCK), true);
    }

    private static OwlAwareDelegate newDelegate() {
        TripleStoreFactory factory = new TripleStoreFactory();
        factory.setDataSource(_dataSource);
        OwlAwareDelegate delegate = new OwlAwareDelegate();
        delegate.setTripleStore(factory.getObject());
        delegate.initialize();
        return delegate;
    }

    private static ModelContent content(String turtle) {
        return new ModelContent(CUri.create(NS), new ByteArrayInputStream(turtle.getBytes()), -1);
    }

    private static URI uri(String name) {
        return URI.create(NS + name);
    }

    @Test
    public void registryAnswersClassesAndProperties() {
        MetadataRegistry registry = _delegate.getMetadataRegistry(_v1);
        // Subclasses are transitive (SportsCar comes through Car) and exclude Vehicle itself.
        assertEquals(new HashSet<URI>(Arrays.asList(uri("Car"), uri("SportsCar"))),
                registry.getClassInfo(uri("Vehicle")).getAllSubClasses());
        assertEquals(new HashSet<URI>(Arrays.asList(uri("Car"), uri("Vehicle"))),
                registry.getClassInfo(uri("SportsCar")).getAllSuperClasses());

        PropertyInfo owner = registry.getPropertyInfo(uri("owner"));
        assertTrue(owner.isObjectProperty());
        assertFalse(owner.isFunctional());
        assertEquals(uri("Person"), owner.getRangeInfo().getOneType());
        // Unlike getAllSubClasses, the subproperty set includes owner itself as well as driver.
        assertEquals(new HashSet<URI>(Arrays.asList(uri("owner"), uri("driver"))), owner.getAllSubProperties());

        PropertyInfo name = registry.getPropertyInfo(uri("name"));
        assertFalse(name.isObjectProperty());
        assertTrue(name.isFunctional());
        assertEquals(URI.create("http://www.w3.org/2001/XMLSchema#string"), name.getRangeInfo().getOneType());

        // A property the schema never declares still gets an info object: not an object property
        // and without a range type.
        PropertyInfo unknown = registry.getPropertyInfo(uri("unknown"));
        assertFalse(unknown.isObjectProperty());
        assertNull(unknown.getRangeInfo().getOneType());
    }

    @Test
    public void eachSchemaEpochHasItsOwnRegistry() {
        MetadataRegistry newer = _delegate.getMetadataRegistry(_v2);
        assertTrue(newer.getClassInfo(uri("Vehicle")).getAllSubClasses().contains(uri("Truck")));

        // the older epoch keeps the old schema
        MetadataRegistry older = _delegate.getMetadataRegistry(_v1);
        assertNotSame(newer, older);
        assertFalse(older.getClassInfo(uri("Vehicle")).getAllSubClasses().contains(uri("Truck")));
        // Registries are kept per epoch: asking again for _v1 gives the very same instance.
        assertSame(older, _delegate.getMetadataRegistry(_v1));

        // a change that is not a schema change stays in the epoch
        long v3 = _delegate.applyChanges(changes(ChangeOperation.assertArc(CUri.create(NS + "someBike"),
                CUri.create(RDF_TYPE), TypedLexicalValue.forUri(uri("Vehicle")))));
        // Typing an instance is data, not schema, so the version v3 it produces shares the
        // registry of _v2.
        assertSame(_delegate.getMetadataRegistry(_v2), _delegate.getMetadataRegistry(v3));
    }

    @Test
    public void downloadsGiveBackTheContent() throws Exception {
        // The namespace download at _v1 holds the first ontology's statements, so Truck is absent.
        Model atV1 = parse(_delegate.downloadNamespace(_v1, NS));
        assertTrue(atV1.contains(atV1.createResource(NS + "Car"), atV1.createProperty(
                "http://www.w3.org/2000/01/rdf-schema#subClassOf"), atV1.createResource(NS + "Vehicle")));
        assertFalse(atV1.containsResource(atV1.createResource(NS + "Truck")));

        ModelContent all = _delegate.downloadAll(_v2);
        assertEquals(_v2, all.getVersion());
        // downloadAll at _v2 reports that version and includes the Truck class added by the second
        // replacement.
        assertTrue(parse(all).containsResource(atV1.createResource(NS + "Truck")));
    }

    private static Model parse(ModelContent content) {
        return ModelFactory.createDefaultModel().read(content.asInputStream(), null, "TURTLE");
    }

    private static ModelChanges changes(ChangeOperation... operations) {
        ModelChanges changes = new ModelChanges();
        changes.addAllOperations(Arrays.asList(operations));
        return changes;
    }

    @Test
    public void expertsWidenQueriesToSubclassesAndSubproperties() {
        CUri myCar = CUri.create(NS + "myCar");
        CUri myVan = CUri.create(NS + "myVan");
        _delegate.applyChanges(changes(
                ChangeOperation.assertArc(myCar, CUri.create(RDF_TYPE), TypedLexicalValue.forUri(uri("SportsCar"))),
                ChangeOperation.assertArc(myVan, CUri.create(RDF_TYPE), TypedLexicalValue.forUri(uri("Vehicle"))),
                ChangeOperation.assertArc(myCar, CUri.create(NS + "driver"), TypedLexicalValue.forUri(uri("ann")))));

        // The query names only Vehicle; myCar is typed SportsCar and is found only because the
        // query is widened to subclasses. containsAll is used because other tests add more
        // vehicles to the shared store.
        List<? extends CUri> vehicles = find(new ModelQueryImpl(_delegate, "vehicles",
                "select ?v where (?v <" + RDF_TYPE + "> <" + NS + "Vehicle>)"));
        assertTrue(vehicles.containsAll(Arrays.asList(myCar, myVan)));

        // myCar has only a driver arc, so matching owner needs widening to subproperties; an exact
        // list holds since no other test on the shared delegate asserts owner or driver.
        assertEquals(Arrays.asList(myCar), find(new ModelQueryImpl(_delegate, "owned",
                "select ?v where (?v <" + NS + "owner> ?o)")));
    }

    private static List<? extends CUri> find(ModelQueryImpl query) {
        return _delegate.find(CUri.class, query.getName(), query.toSubsetSpecification());
    }

    @Test
    public void namedQueryTakesItsRdqlFromTheSchema() {
        CUri bus = CUri.create(NS + "bus");
        _delegate.applyChanges(changes(
                ChangeOperation.assertArc(bus, CUri.create(RDF_TYPE), TypedLexicalValue.forUri(uri("Car")))));
        // Built from a name alone, the query takes its RDQL from the schema's vehicles property;
        // bus is typed Car and is found through widening.
        assertTrue(find(new ModelQueryImpl(_delegate, NS + "vehicles")).contains(bus));
        ModelQueryImpl beforeBus = new ModelQueryImpl(_delegate, NS + "vehicles");
        // At _v2 the bus arc had not been applied, so the versioned query must not find it.
        beforeBus.setVersion(_v2);
        assertFalse(find(beforeBus).contains(bus));

        try {
            // A name with no query in the schema fails when the subset specification is built, not
            // when the query object is made.
            new ModelQueryImpl(_delegate, NS + "noSuchQuery").toSubsetSpecification();
            fail();
        } catch (ModelException expected) {
        }
    }

    @Test
    public void queriesAtAnOldVersionAreWidenedByThatVersionsSchema() {
        OwlAwareDelegate delegate = newDelegate();
        delegate.setPartition(CUri.create("urn:test:widening"));
        // The first schema makes Cat a subclass of Mammal, and the data version below is taken
        // while that schema holds.
        delegate.replaceNamespace(content(PREFIXES + ":Cat rdfs:subClassOf :Mammal ."), true);
        CUri tom = CUri.create(NS + "Tom");
        CUri rex = CUri.create(NS + "Rex");
        long data = delegate.applyChanges(changes(
                ChangeOperation.assertArc(tom, CUri.create(RDF_TYPE), TypedLexicalValue.forUri(uri("Cat"))),
                ChangeOperation.assertArc(rex, CUri.create(RDF_TYPE), TypedLexicalValue.forUri(uri("Mammal")))));
        // The second replacement drops the subclass link, so Cat no longer widens into Mammal.
        delegate.replaceNamespace(content(PREFIXES + ":Cat a owl:Class ."), true);
        ModelQueryImpl mammals = new ModelQueryImpl(delegate, "mammals",
                "select ?a where (?a <" + RDF_TYPE + "> <" + NS + "Mammal>)");
        // At the current version only Rex, typed Mammal directly, matches.
        assertEquals(Arrays.asList(rex), delegate.find(CUri.class, "mammals", mammals.toSubsetSpecification()));
        // Pinned to the data version, the query is widened by that version's schema, so Tom the
        // Cat matches too; sets are compared since result order is not fixed.
        mammals.setVersion(data);
        assertEquals(new HashSet<CUri>(Arrays.asList(tom, rex)),
                new HashSet<CUri>(delegate.find(CUri.class, "mammals", mammals.toSubsetSpecification())));
    }

    @Test
    public void aPartitionsRegistryIsBuiltFromItsOwnSchema() {
        OwlAwareDelegate pets = newDelegate();
        pets.setPartition(CUri.create("urn:test:pets"));
        pets.replaceNamespace(content(PREFIXES + ":Cat rdfs:subClassOf :Pet ."), true);
        OwlAwareDelegate animals = newDelegate();
        animals.setPartition(CUri.create("urn:test:animals"));
        animals.replaceNamespace(content(PREFIXES + ":Cat rdfs:subClassOf :Animal ."), true);
        // Both delegates share one data source; the registry follows the delegate's current
        // partition, so switching animals to the pets partition with the same argument reads the
        // pets schema.
        assertEquals(Collections.singleton(uri("Animal")),
                animals.getMetadataRegistry(-1).getClassInfo(uri("Cat")).getAllSuperClasses());
        animals.setPartition(CUri.create("urn:test:pets"));
        assertEquals(Collections.singleton(uri("Pet")),
                animals.getMetadataRegistry(-1).getClassInfo(uri("Cat")).getAllSuperClasses());
    }
}
