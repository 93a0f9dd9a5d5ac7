package com.galvofen.framework.triples;

import java.util.Date;

/**
 * Describes one version of a triple store.
 */
public interface VersionInfo {

    /** @return the version number */
    long getVersionNumber();

    /** @return when the version was committed, or null if unknown */
    Date getCommitTime();

    /** @return the schema namespace the version revised, or null */
    String getSchemaNamespace();
}
