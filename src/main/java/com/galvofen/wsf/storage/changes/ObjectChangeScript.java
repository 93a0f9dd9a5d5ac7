package com.galvofen.wsf.storage.changes;

import com.galvofen.framework.model.changes.ChangeOperation;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of change operations on objects.
 */
public class ObjectChangeScript {
    private final List<ChangeOperation> _operations = new ArrayList<ChangeOperation>();

    /** @param operation the operation to append */
    public void add(ChangeOperation operation) {
        _operations.add(operation);
    }

    /** @return the operations, in order */
    public List<ChangeOperation> getOperations() {
        return _operations;
    }
}
