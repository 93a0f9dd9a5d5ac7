package com.galvofen.wsf.modelstore.search.expert;

import com.galvofen.framework.model.expert.SubClassOfExpert;
import com.galvofen.framework.model.metadata.MetadataRegistry;
import com.galvofen.wsf.modelstore.impl.MetadataRegistryLookup;

/**
 * Widens the class C of (?x rdf:type C) to C and all its subclasses, so the query finds the
 * instances of the subclasses too.
 */
public class ClassInstanceOfExpert extends SubClassOfExpert {

    /** @param lookup where the schema of each version is found */
    public ClassInstanceOfExpert(MetadataRegistryLookup lookup) {
        super(lookup, MetadataRegistry.RDF_TYPE);
    }
}
