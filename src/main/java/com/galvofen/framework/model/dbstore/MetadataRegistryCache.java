package com.galvofen.framework.model.dbstore;

import com.galvofen.framework.model.metadata.MetadataRegistry;
import com.galvofen.framework.triples.VersionInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps one metadata registry per schema epoch: the run of versions from one schema change up to
 * the next. The subclass reaches the store and the registry builder through the hooks.
 */
public abstract class MetadataRegistryCache {
    // registries by the first version of their epoch
    private final Map<Long, MetadataRegistry> _registries = new HashMap<Long, MetadataRegistry>();

    /**
     * @param version a version, -1 for the current one
     * @return its version info
     */
    protected abstract VersionInfo getVersionInfo(long version);

    /**
     * @param version a concrete version
     * @return the last schema change at or before it, or null
     */
    protected abstract VersionInfo findPreviousSchemaChangeVersion(long version);

    /**
     * @param adjusted the first version of an epoch
     * @return the first schema change after it, or null
     */
    protected abstract VersionInfo findNextSchemaChangeVersion(long adjusted);

    /**
     * @param nextVersion the first version of the epoch
     * @param versionTo its last version
     * @return the registry of the epoch
     */
    protected abstract MetadataRegistry loadMetadataRegistry(Integer nextVersion, long versionTo);

    /**
     * Creates the registry builder at an epoch.
     *
     * @param nextVersion the first version of the epoch
     * @param versionTo its last version
     */
    protected abstract void initializeMDRBuilder(Integer nextVersion, long versionTo);

    /** @return true when the builder exists */
    protected abstract boolean isMDRBuilderInitialized();

    /** @param nextVersion the first version of the epoch to move the builder to */
    protected abstract void updateMDRBuilder(Integer nextVersion);

    /** Drops the builder. */
    protected abstract void resetMDRBuilder();

    /**
     * @param concreteVersion a concrete version
     * @return the registry of the schema epoch holding the version
     */
    public synchronized MetadataRegistry getMetadataRegistry(long concreteVersion) {
        VersionInfo previous = findPreviousSchemaChangeVersion(concreteVersion);
        Long start = Long.valueOf(null == previous ? 0 : previous.getVersionNumber());
        MetadataRegistry registry = _registries.get(start);
        if (null == registry) {
            VersionInfo next = findNextSchemaChangeVersion(start.longValue());
            long versionTo = null == next ? Long.MAX_VALUE : next.getVersionNumber() - 1;
            registry = loadMetadataRegistry(Integer.valueOf(start.intValue()), versionTo);
            _registries.put(start, registry);
        }
        return registry;
    }

    /**
     * Forgets the registries of the epochs that start at or after a version, and the builder.
     *
     * @param fromVersion the first version whose schema may have changed
     */
    public synchronized void flushMetadataRegistry(long fromVersion) {
        for (Iterator<Long> i = _registries.keySet().iterator(); i.hasNext();) {
            if (i.next().longValue() >= fromVersion) {
                i.remove();
            }
        }
        resetMDRBuilder();
    }
}
