package com.galvofen.framework.triples.changes;

import com.galvofen.framework.triples.VersionInfo;

import java.util.Date;

/**
 * A version info that knows only its number.
 */
public class SimpleVersionInfo implements VersionInfo {
    private long _versionNumber;

    /** {@inheritDoc} */
    public long getVersionNumber() {
        return _versionNumber;
    }

    /** @param versionNumber the version number */
    public void setVersionNumber(long versionNumber) {
        _versionNumber = versionNumber;
    }

    /** @return null: the commit time is not known */
    public Date getCommitTime() {
        return null;
    }

    /** @return null: the schema namespace is not known */
    public String getSchemaNamespace() {
        return null;
    }
}
