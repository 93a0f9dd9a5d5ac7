package com.galvofen.fabric.triples;

import java.util.List;

/**
 * An ordered list of triple operations.
 */
public interface ChangeScript {

    /** @return the operations (TripleOp) in the order they were added */
    List getOperations();
}
