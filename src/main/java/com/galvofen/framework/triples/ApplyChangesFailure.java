package com.galvofen.framework.triples;

import com.galvofen.wsf.triples.changes.ApplyTripleChangesReport;

/**
 * Thrown when a change could not be applied because a pre- or postcondition failed.
 */
public class ApplyChangesFailure extends RuntimeException {
    private final ApplyTripleChangesReport _report;

    /** @param report what failed */
    public ApplyChangesFailure(ApplyTripleChangesReport report) {
        super(String.valueOf(report));
        _report = report;
    }

    /** @return the report of the failed application */
    public ApplyTripleChangesReport getReport() {
        return _report;
    }
}
