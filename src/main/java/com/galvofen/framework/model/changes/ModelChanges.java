package com.galvofen.framework.model.changes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A list of change operations to apply to the model in one version, with the conditions that must
 * hold before and after, the submitter and the version the changes were made against.
 */
public class ModelChanges {
    private final List<ChangeOperation> _operations;
    private final List<Object> _preConditions;
    private final List<Object> _postConditions;
    private String _submitter;
    private long _basisVersion = -1;

    /** Empty changes. */
    public ModelChanges() {
        _operations = new ArrayList<ChangeOperation>();
        _preConditions = new ArrayList<Object>();
        _postConditions = new ArrayList<Object>();
    }

    /**
     * An independent copy: changing either leaves the other as it is.
     *
     * @param other the changes to copy
     */
    public ModelChanges(ModelChanges other) {
        _operations = new ArrayList<ChangeOperation>(other._operations);
        _preConditions = new ArrayList<Object>(other._preConditions);
        _postConditions = new ArrayList<Object>(other._postConditions);
        _submitter = other._submitter;
        _basisVersion = other._basisVersion;
    }

    /** @param operations operations to append */
    public void addAllOperations(Collection<? extends ChangeOperation> operations) {
        _operations.addAll(operations);
    }

    /** @return the operations, in order (the live list) */
    public List<ChangeOperation> getOperations() {
        return _operations;
    }

    /** @return true when there is no operation */
    public boolean isEmpty() {
        return _operations.isEmpty();
    }

    /**
     * @return the conditions that must hold before the changes (the live list); each is a
     *         TripleCondition or a model condition the installed condition transform turns into one
     */
    public List<Object> getPreConditions() {
        return _preConditions;
    }

    /** @return the conditions that must hold after the changes (the live list) */
    public List<Object> getPostConditions() {
        return _postConditions;
    }

    /** @return the submitter, or null */
    public String getSubmitter() {
        return _submitter;
    }

    /** @param submitter the submitter */
    public void setSubmitter(String submitter) {
        _submitter = submitter;
    }

    /** @param basisVersion the version the changes were made against */
    public void setBasisVersion(long basisVersion) {
        _basisVersion = basisVersion;
    }

    /** @return the version the changes were made against, or -1 when none */
    public long getBasisVersion() {
        return _basisVersion;
    }

    @Override
    public String toString() {
        return "ModelChanges(" + _operations.size() + " operations, basis " + _basisVersion
                + ", submitter " + _submitter + ")";
    }
}
