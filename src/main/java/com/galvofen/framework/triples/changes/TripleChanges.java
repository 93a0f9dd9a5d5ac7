package com.galvofen.framework.triples.changes;

import com.galvofen.fabric.triples.Arc;
import com.galvofen.fabric.triples.ChangeScript;
import com.galvofen.fabric.triples.ChangeScriptImpl;
import com.galvofen.wsf.support.uri.CUri;
import com.galvofen.wsf.triples.assertions.TripleCondition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * One change to a triple store: inserted and deleted arcs, a change script, the conditions that
 * must hold before and after, and metadata for the version record. The collections and the script
 * are never null; setting null gives an empty one.
 */
public class TripleChanges {
    private Collection<Arc> _inserts = Collections.emptyList();
    private Collection<Arc> _deletes = Collections.emptyList();
    private ChangeScript _changeScript = new ChangeScriptImpl();
    private List<TripleCondition> _preconditions = new ArrayList<TripleCondition>();
    private List<TripleCondition> _postconditions = new ArrayList<TripleCondition>();
    private String _submitter;
    private String _submissionId;
    private String _changelistId;
    private Date _commitTime;
    private CUri _schemaNamespace;
    private boolean _schemaRevision;

    /** @return the arcs to insert */
    public Collection<Arc> getInserts() {
        return _inserts;
    }

    /** @param inserts the arcs to insert; null means none */
    public void setInserts(Collection<Arc> inserts) {
        _inserts = inserts == null ? Collections.<Arc>emptyList() : inserts;
    }

    /** @return the arcs to delete */
    public Collection<Arc> getDeletes() {
        return _deletes;
    }

    /** @param deletes the arcs to delete; null means none */
    public void setDeletes(Collection<Arc> deletes) {
        _deletes = deletes == null ? Collections.<Arc>emptyList() : deletes;
    }

    /** @return the change script, applied after the inserts and deletes are converted */
    public ChangeScript getChangeScript() {
        return _changeScript;
    }

    /** @param changeScript the change script; null means an empty one */
    public void setChangeScript(ChangeScript changeScript) {
        _changeScript = changeScript == null ? new ChangeScriptImpl() : changeScript;
    }

    /** @return the conditions checked before the changes, in the new version (modifiable) */
    public List<TripleCondition> getPreconditions() {
        return _preconditions;
    }

    /** @return the conditions checked after the changes, in the new version (modifiable) */
    public List<TripleCondition> getPostconditions() {
        return _postconditions;
    }

    /** @return who submitted the changes, or null */
    public String getSubmitter() {
        return _submitter;
    }

    /** @param submitter who submitted the changes */
    public void setSubmitter(String submitter) {
        _submitter = submitter;
    }

    /** @return the submission id, or null */
    public String getSubmissionId() {
        return _submissionId;
    }

    /** @param submissionId the submission id */
    public void setSubmissionId(String submissionId) {
        _submissionId = submissionId;
    }

    /** @return the change-list id, or null */
    public String getChangelistId() {
        return _changelistId;
    }

    /** @param changelistId the change-list id */
    public void setChangelistId(String changelistId) {
        _changelistId = changelistId;
    }

    /** @return the commit time to record, or null */
    public Date getCommitTime() {
        return _commitTime;
    }

    /** @param commitTime the commit time to record */
    public void setCommitTime(Date commitTime) {
        _commitTime = commitTime;
    }

    /** @return the schema namespace these changes revise, or null */
    public CUri getSchemaNamespace() {
        return _schemaNamespace;
    }

    /** @param schemaNamespace the schema namespace these changes revise */
    public void setSchemaNamespace(CUri schemaNamespace) {
        _schemaNamespace = schemaNamespace;
    }

    /** @return whether these changes are a schema revision */
    public boolean isSchemaRevision() {
        return _schemaRevision;
    }

    /** @param schemaRevision whether these changes are a schema revision */
    public void setSchemaRevision(boolean schemaRevision) {
        _schemaRevision = schemaRevision;
    }
}
