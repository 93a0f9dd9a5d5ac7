package com.ibm.tyto.journal;

/**
 * Records governed commits into change sets. A triple store on which this feature is registered
 * is governed.
 */
public interface JournalAccess {
}
