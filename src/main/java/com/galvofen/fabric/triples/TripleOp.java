package com.galvofen.fabric.triples;

/**
 * One operation of a change script: a TripleAssert or a TripleRetract.
 */
public interface TripleOp {
}
