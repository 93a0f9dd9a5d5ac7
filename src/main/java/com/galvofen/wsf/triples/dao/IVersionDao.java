package com.galvofen.wsf.triples.dao;

import com.galvofen.wsf.triples.beans.VersionRecordBean;

import java.util.List;

/**
 * Access to the version records of a partition.
 */
public interface IVersionDao {

    /**
     * @return the newest record of the partition; for a partition without versions an unsaved
     *         record with version 0 and schema revision 0
     */
    VersionRecordBean getCurrentVersion(Integer partitionId);

    /** @return the record of a version, or null */
    VersionRecordBean getVersionRecord(Integer version, Integer partitionId);

    /**
     * Stores a new record under a version number above every existing one.
     * @return the record, with its id set
     */
    VersionRecordBean writeVersionRecord(VersionRecordBean record, Integer partitionId);

    /**
     * @return the records with versions from <code>from</code> to <code>to</code> (both included),
     *         oldest first, optionally only those that name a schema namespace
     */
    List<VersionRecordBean> getVersionRecords(Integer from, Integer to, boolean onlyWithSchemaNs,
                                              Integer partitionId);

    /** Clears the schema namespace of a record. */
    void removeSchemaNamespace(VersionRecordBean record, Integer partitionId);
}
