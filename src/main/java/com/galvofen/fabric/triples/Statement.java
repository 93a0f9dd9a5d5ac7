package com.galvofen.fabric.triples;

import com.galvofen.framework.triples.VersionInfo;

/**
 * A stored arc together with the version it was asserted at and the version it ended at.
 */
public final class Statement {
    private final Arc _arc;
    private final VersionInfo _versionFrom;
    private final VersionInfo _versionTo;

    /** Creates a statement for an arc active from one version until (excluding) another. */
    public Statement(Arc arc, VersionInfo versionFrom, VersionInfo versionTo) {
        _arc = arc;
        _versionFrom = versionFrom;
        _versionTo = versionTo;
    }

    /** @return the arc */
    public Arc getArc() {
        return _arc;
    }

    /** @return the version the arc was asserted at */
    public VersionInfo getVersionFrom() {
        return _versionFrom;
    }

    /** @return the version the arc ended at (the never-ending version while still active) */
    public VersionInfo getVersionTo() {
        return _versionTo;
    }
}
