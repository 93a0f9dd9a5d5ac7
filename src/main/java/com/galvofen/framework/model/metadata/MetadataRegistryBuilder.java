package com.galvofen.framework.model.metadata;

import com.galvofen.fabric.triples.Arc;
import com.galvofen.framework.triples.TripleStore;

import java.util.List;

/**
 * Builds metadata registries from the schema arcs of a store. The builder stands at one schema
 * epoch (its first version) and can be moved on to a later one.
 */
public class MetadataRegistryBuilder {
    private final TripleStore _store;
    private int _position;
    private List<Arc> _arcs;

    /**
     * @param store the store whose schema is read
     * @param nextVersion the first version of the epoch to build for
     * @param versionTo the last version of that epoch
     */
    public MetadataRegistryBuilder(TripleStore store, Integer nextVersion, long versionTo) {
        _store = store;
        updateBuilder(nextVersion);
    }

    /**
     * @param nextVersion the first version of an epoch
     * @param versionTo the last version of that epoch
     * @return true when this builder already stands past that epoch
     */
    public boolean hasSurpassed(Integer nextVersion, long versionTo) {
        return _position > versionTo;
    }

    /** @param nextVersion the first version of the epoch to move to */
    public void updateBuilder(Integer nextVersion) {
        _position = nextVersion.intValue();
        _arcs = _store.getActiveSchemaArcs(_position);
    }

    /** @return a registry of the schema at the builder's epoch */
    public MetadataRegistry build() {
        return new MetadataRegistry(_arcs);
    }
}
