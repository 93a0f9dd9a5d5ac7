package com.galvofen.fabric.triples;

import java.util.ArrayList;
import java.util.List;

/**
 * A change script kept in memory.
 */
public class ChangeScriptImpl implements ChangeScript {
    private final List<TripleOp> _operations = new ArrayList<TripleOp>();

    /** Appends an operation. */
    public void addTripleOp(TripleOp op) {
        _operations.add(op);
    }

    /** {@inheritDoc} */
    public List getOperations() {
        return _operations;
    }
}
