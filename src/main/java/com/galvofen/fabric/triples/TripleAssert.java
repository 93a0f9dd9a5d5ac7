package com.galvofen.fabric.triples;

/**
 * Asserts one arc.
 */
public final class TripleAssert implements TripleOp {
    private final Arc _arc;

    private TripleAssert(Arc arc) {
        _arc = arc;
    }

    /** Creates the assertion of an arc. */
    public static TripleAssert create(Arc arc) {
        return new TripleAssert(arc);
    }

    /** @return the asserted arc */
    public Arc getArc() {
        return _arc;
    }

    public String toString() {
        return "assert" + _arc;
    }
}
