package com.galvofen.wsf.modelstore.impl;

import com.galvofen.framework.model.metadata.MetadataRegistry;

/**
 * Finds the metadata registry of a version.
 */
public interface MetadataRegistryLookup {

    /**
     * @param version a version, -1 for the current one
     * @return the metadata of the schema at that version
     */
    MetadataRegistry getMetadataRegistry(long version);
}
