package com.galvofen.framework.model.expert;

import com.galvofen.framework.model.metadata.MetadataRegistry;
import com.galvofen.wsf.modelstore.impl.MetadataRegistryLookup;
import com.ibm.tyto.query.model.QueryArc;
import com.ibm.tyto.query.model.QueryNode;

import java.net.URI;
import java.util.Set;

/**
 * Widens the class C of (?x rdfs:subClassOf C) to C and all its subclasses, so the query finds
 * the indirect subclasses too.
 */
public class SubClassOfExpert extends WideningExpert {
    private final String _predicate;

    /** @param lookup where the schema of each version is found */
    public SubClassOfExpert(MetadataRegistryLookup lookup) {
        this(lookup, MetadataRegistry.RDFS_SUBCLASSOF);
    }

    /**
     * @param lookup where the schema of each version is found
     * @param predicate the predicate of the arcs whose object class is widened
     */
    protected SubClassOfExpert(MetadataRegistryLookup lookup, String predicate) {
        super(lookup);
        _predicate = predicate;
    }

    @Override
    protected QueryNode nodeToWiden(QueryArc arc) {
        return isExactly(arc.getPredicate(), _predicate) ? arc.getObject() : null;
    }

    @Override
    protected Set<URI> widen(MetadataRegistry registry, URI value) {
        return registry.getClassInfo(value).getAllSubClasses();
    }
}
