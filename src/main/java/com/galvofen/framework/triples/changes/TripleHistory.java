package com.galvofen.framework.triples.changes;

import java.util.List;

/**
 * The changes of a run of consecutive versions of a triple store, one TripleChanges a version,
 * oldest first, together with the newest version they reach.
 */
public class TripleHistory {
    private final List<TripleChanges> _changes;
    private final long _upperVersion;

    /**
     * @param changes the changes, one a version, oldest first
     * @param upperVersion the newest version
     */
    public TripleHistory(List<TripleChanges> changes, long upperVersion) {
        _changes = changes;
        _upperVersion = upperVersion;
    }

    /** @return the changes, one a version, oldest first */
    public List<TripleChanges> getChanges() {
        return _changes;
    }

    /** @return the newest version of the history */
    public long getUpperVersion() {
        return _upperVersion;
    }
}
