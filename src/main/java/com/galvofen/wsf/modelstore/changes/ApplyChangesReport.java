package com.galvofen.wsf.modelstore.changes;

import com.galvofen.wsf.triples.changes.ApplyTripleChangesReport;

/**
 * What a dry run of model changes found.
 */
public class ApplyChangesReport {
    private final ApplyTripleChangesReport _report;

    /** @param report the store's report of the dry run */
    public ApplyChangesReport(ApplyTripleChangesReport report) {
        _report = report;
    }

    /** @return true when applying the changes would fail */
    public boolean isFailure() {
        return _report.isFailure() || _report.isForcedFailure();
    }
}
