package com.ibm.tyto.meta;

/**
 * Identifies configuration state for a tripleStore. This allows the store to communicate its
 * capabilities to clients.
 */
public interface TripleStoreMetadata {

    /**
     * Returns true if this store is governed.
     *
     * @return whether this store is governed
     */
    boolean isGoverned();

}
