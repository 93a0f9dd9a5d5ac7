package com.galvofen.wsf.triples.dao;

import com.galvofen.framework.triples.changes.TripleChanges;
import com.galvofen.wsf.support.uri.CUri;
import com.galvofen.wsf.triples.assertions.TripleCondition;
import com.galvofen.wsf.triples.beans.StatementBean;

import java.util.Date;
import java.util.List;

/**
 * Triple changes converted to statement beans of one partition. The conditions and version
 * metadata come from the wrapped TripleChanges; the lists are never modified here.
 */
public final class InternalChanges {
    private final List<StatementBean> _asserted;
    private final List<StatementBean> _retracted;
    private final TripleChanges _changes;
    private final Integer _partitionId;
    private boolean _forceSchemaRevision;

    private InternalChanges(List<StatementBean> asserted, List<StatementBean> retracted,
                            TripleChanges changes, Integer partitionId) {
        _asserted = asserted;
        _retracted = retracted;
        _changes = changes;
        _partitionId = partitionId;
    }

    /** Wraps converted statements together with the changes they came from. */
    public static InternalChanges wrap(List<StatementBean> asserted, List<StatementBean> retracted,
                                       TripleChanges changes, Integer partitionId) {
        return new InternalChanges(asserted, retracted, changes, partitionId);
    }

    /** @return the complete statements to assert */
    public List<StatementBean> getAssertedStatements() {
        return _asserted;
    }

    /** @return the statements or patterns (null ids match anything) to retract */
    public List<StatementBean> getRetractedStatements() {
        return _retracted;
    }

    /** @return the partition id */
    public Integer getPartitionId() {
        return _partitionId;
    }

    /** @return the conditions checked before the changes */
    public List<TripleCondition> getRequiredPreconditions() {
        return _changes.getPreconditions();
    }

    /** @return the conditions checked after the changes */
    public List<TripleCondition> getRequiredPostconditions() {
        return _changes.getPostconditions();
    }

    /** @return who submitted the changes, or null */
    public String getSubmitter() {
        return _changes.getSubmitter();
    }

    /** @return the submission id, or null */
    public String getSubmissionId() {
        return _changes.getSubmissionId();
    }

    /** @return the change-list id, or null */
    public String getChangelistId() {
        return _changes.getChangelistId();
    }

    /** @return the commit time to record, or null */
    public Date getCommitTime() {
        return _changes.getCommitTime();
    }

    /** @return whether the changes start a new schema revision (forced or requested) */
    public boolean isSchemaRevision() {
        return _forceSchemaRevision || _changes.isSchemaRevision();
    }

    /** @param force whether to start a new schema revision whatever the changes say */
    public void setForceSchemaRevision(boolean force) {
        _forceSchemaRevision = force;
    }

    /** @return the schema namespace the changes revise, or null */
    public CUri getSchemaNamespace() {
        return _changes.getSchemaNamespace();
    }
}
