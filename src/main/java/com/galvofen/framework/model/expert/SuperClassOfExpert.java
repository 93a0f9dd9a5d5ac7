package com.galvofen.framework.model.expert;

import com.galvofen.framework.model.metadata.MetadataRegistry;
import com.galvofen.wsf.modelstore.impl.MetadataRegistryLookup;
import com.ibm.tyto.query.model.QueryArc;
import com.ibm.tyto.query.model.QueryNode;

import java.net.URI;
import java.util.Set;

/**
 * Widens the class C of (C rdfs:subClassOf ?x) to C and all its superclasses, so the query finds
 * the indirect superclasses too.
 */
public class SuperClassOfExpert extends WideningExpert {

    /** @param lookup where the schema of each version is found */
    public SuperClassOfExpert(MetadataRegistryLookup lookup) {
        super(lookup);
    }

    @Override
    protected QueryNode nodeToWiden(QueryArc arc) {
        return isExactly(arc.getPredicate(), MetadataRegistry.RDFS_SUBCLASSOF) ? arc.getSubject() : null;
    }

    @Override
    protected Set<URI> widen(MetadataRegistry registry, URI value) {
        return registry.getClassInfo(value).getAllSuperClasses();
    }
}
