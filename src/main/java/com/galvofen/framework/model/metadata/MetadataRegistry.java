package com.galvofen.framework.model.metadata;

import com.galvofen.fabric.triples.Arc;
import com.galvofen.support.rdf.OwlTypeUris;
import com.galvofen.wsf.support.uri.CUri;
import com.ibm.tyto.ontology.binding.OntologyInterfaceBinding;
import com.ibm.websphere.repository.base.BaseOntology;

import java.net.URI;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The OWL classes, properties and named queries of the schema at one schema epoch, indexed from
 * the schema arcs. It does not change once built.
 */
public class MetadataRegistry {
    private static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    private static final String RDFS = "http://www.w3.org/2000/01/rdf-schema#";
    private static final String OWL = "http://www.w3.org/2002/07/owl#";

    /** rdf:type. */
    public static final String RDF_TYPE = RDF + "type";
    /** rdfs:subClassOf. */
    public static final String RDFS_SUBCLASSOF = RDFS + "subClassOf";
    /**
     * The property that defines a named query: its subject is the query name, its value the RDQL.
     */
    public static final String QUERY_PROPERTY =
            BaseOntology.Properties.ONTOLOGY_CURI.getNamespaceUri() + "rdqlQuery";

    private static final URI OBJECT_PROPERTY = URI.create(OWL + "ObjectProperty");
    private static final URI FUNCTIONAL_PROPERTY = URI.create(OWL + "FunctionalProperty");

    private final Map<URI, Set<URI>> _types = new HashMap<URI, Set<URI>>();
    private final Map<URI, Set<URI>> _superClasses = new HashMap<URI, Set<URI>>();
    private final Map<URI, Set<URI>> _subClasses = new HashMap<URI, Set<URI>>();
    private final Map<URI, Set<URI>> _subProperties = new HashMap<URI, Set<URI>>();
    private final Map<URI, Set<URI>> _ranges = new HashMap<URI, Set<URI>>();
    private final Map<String, String> _queries = new HashMap<String, String>();

    MetadataRegistry(Collection<Arc> schemaArcs) {
        for (Arc arc : schemaArcs) {
            String p = arc.getPredicate().toString();
            URI s = arc.getSubject().asUri();
            String o = arc.getObject().getLexicalForm();
            if (p.equals(RDF_TYPE)) {
                put(_types, s, URI.create(o));
            } else if (p.equals(RDFS_SUBCLASSOF)) {
                put(_superClasses, s, URI.create(o));
                put(_subClasses, URI.create(o), s);
            } else if (p.equals(RDFS + "subPropertyOf")) {
                put(_subProperties, URI.create(o), s);
            } else if (p.equals(RDFS + "range")) {
                put(_ranges, s, URI.create(o));
            } else if (p.equals(QUERY_PROPERTY)) {
                _queries.put(s.toString(), o);
            }
        }
    }

    private static void put(Map<URI, Set<URI>> map, URI key, URI value) {
        map.computeIfAbsent(key, k -> new LinkedHashSet<URI>()).add(value);
    }

    private static Set<URI> get(Map<URI, Set<URI>> map, URI key) {
        Set<URI> values = map.get(key);
        return null == values ? Collections.<URI>emptySet() : values;
    }

    // the transitive closure of the direct links from start; start itself only if asked for
    private static Set<URI> closure(Map<URI, Set<URI>> direct, URI start, boolean withStart) {
        Set<URI> out = new LinkedHashSet<URI>();
        Deque<URI> todo = new ArrayDeque<URI>();
        todo.add(start);
        while (!todo.isEmpty()) {
            for (URI next : get(direct, todo.poll())) {
                if (out.add(next)) {
                    todo.add(next);
                }
            }
        }
        if (withStart) {
            out.add(start);
        } else {
            out.remove(start);
        }
        return out;
    }

    /**
     * @param property a property URI
     * @return what the schema says about it; never null
     */
    public PropertyInfo getPropertyInfo(URI property) {
        Set<URI> types = get(_types, property);
        return new PropertyInfo(types.contains(OBJECT_PROPERTY), types.contains(FUNCTIONAL_PROPERTY),
                new RangeInfo(get(_ranges, property)), closure(_subProperties, property, true));
    }

    /**
     * @param type a class URI
     * @return what the schema says about it; never null
     */
    public ClassInfo getClassInfo(URI type) {
        return new ClassInfo(CUri.create(type), closure(_superClasses, type, false),
                closure(_subClasses, type, false));
    }

    /**
     * @param iface an interface of the model
     * @return the class its binding names, or owl:Thing for an interface without one
     */
    public InterfaceInfo getInterfaceInfo(Class iface) {
        CUri type = OntologyInterfaceBinding.getOntTypeCUri(iface);
        return new InterfaceInfo(getClassInfo((null == type ? OwlTypeUris.OWL_THING_CURI : type).asUri()));
    }

    /**
     * @param name the query name (the URI of its resource in the schema)
     * @return the RDQL text of the named query, or null when the schema defines none
     */
    public String getQueryRdql(String name) {
        return _queries.get(name);
    }
}
