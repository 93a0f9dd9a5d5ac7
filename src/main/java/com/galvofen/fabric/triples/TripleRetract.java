package com.galvofen.fabric.triples;

/**
 * Retracts every active arc matching a pattern.
 */
public final class TripleRetract implements TripleOp {
    private final StatementPattern _pattern;

    private TripleRetract(StatementPattern pattern) {
        _pattern = pattern;
    }

    /** Creates the retraction of the arcs matching a pattern. */
    public static TripleRetract create(StatementPattern pattern) {
        return new TripleRetract(pattern);
    }

    /** @return the pattern of the retracted arcs */
    public StatementPattern getArcPattern() {
        return _pattern;
    }

    public String toString() {
        return "retract" + _pattern;
    }
}
