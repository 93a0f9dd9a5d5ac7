package com.galvofen.wsf.triples.changes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * What happened when changes were applied: the versions involved and the failed conditions.
 */
public class ApplyTripleChangesReport {
    private final Integer _baseVersion;
    private Integer _writeVersion;
    private boolean _forcedFailure;
    private boolean _failure;
    private final List<String> _failedCauses = new ArrayList<String>();
    private final List<Collection> _failedContexts = new ArrayList<Collection>();

    private ApplyTripleChangesReport(Integer baseVersion) {
        _baseVersion = baseVersion;
    }

    /** Starts a report for changes applied onto a base version. */
    public static ApplyTripleChangesReport start(Integer baseVersion) {
        return new ApplyTripleChangesReport(baseVersion);
    }

    /** @return the version the changes were written at */
    public Integer getWriteVersion() {
        return _writeVersion;
    }

    /** @param writeVersion the version the changes were written at */
    public void setWriteVersion(Integer writeVersion) {
        _writeVersion = writeVersion;
    }

    /** @return whether a condition forced the failure */
    public boolean isForcedFailure() {
        return _forcedFailure;
    }

    /** @param forcedFailure whether a condition forced the failure */
    public void setForcedFailure(boolean forcedFailure) {
        _forcedFailure = forcedFailure;
    }

    /** @return whether a condition failed */
    public boolean isFailure() {
        return _failure;
    }

    /** @param failure whether a condition failed */
    public void setFailure(boolean failure) {
        _failure = failure;
    }

    /** Records the cause of a failed condition and where it failed. */
    public void addFailedAssertionCause(String cause, Collection contexts) {
        _failedCauses.add(cause);
        _failedContexts.add(contexts);
    }

    /** @return the causes of the failed conditions, in order */
    public List<String> getFailedAssertionCauses() {
        return _failedCauses;
    }

    /** @return where each failed condition failed, indexed like the causes */
    public List<Collection> getFailedAssertionContexts() {
        return _failedContexts;
    }

    public String toString() {
        return "ApplyTripleChangesReport(base " + _baseVersion + ", write " + _writeVersion + ", forced "
                + _forcedFailure + ", failed " + _failedCauses + " in " + _failedContexts + ")";
    }
}
