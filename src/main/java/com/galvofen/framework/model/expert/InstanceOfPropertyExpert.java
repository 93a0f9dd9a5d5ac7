package com.galvofen.framework.model.expert;

import com.galvofen.framework.model.metadata.MetadataRegistry;
import com.galvofen.wsf.modelstore.impl.MetadataRegistryLookup;
import com.ibm.tyto.query.model.QueryArc;
import com.ibm.tyto.query.model.QueryNode;

import java.net.URI;
import java.util.Set;

/**
 * Widens the property P of (?s P ?o) to P and all its sub-properties, so statements made with a
 * sub-property match too.
 */
public class InstanceOfPropertyExpert extends WideningExpert {

    /** @param lookup where the schema of each version is found */
    public InstanceOfPropertyExpert(MetadataRegistryLookup lookup) {
        super(lookup);
    }

    @Override
    protected QueryNode nodeToWiden(QueryArc arc) {
        return arc.getPredicate();
    }

    @Override
    protected Set<URI> widen(MetadataRegistry registry, URI value) {
        return registry.getPropertyInfo(value).getAllSubProperties();
    }
}
