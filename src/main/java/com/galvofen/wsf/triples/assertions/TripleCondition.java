package com.galvofen.wsf.triples.assertions;

/**
 * A named condition checked when changes are applied. The name
 * <code>triple.assertion.forceFailure</code> makes the application fail.
 */
public class TripleCondition {
    private final String _assertionName;
    private final String _cause;

    /**
     * @param assertionName names what the evaluator checks
     * @param cause reported when the condition fails
     */
    public TripleCondition(String assertionName, String cause) {
        _assertionName = assertionName;
        _cause = cause;
    }

    /** @return the assertion name */
    public String getAssertionName() {
        return _assertionName;
    }

    /** @return the text reported when the condition fails */
    public String getCause() {
        return _cause;
    }
}
