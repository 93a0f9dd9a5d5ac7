package com.galvofen.wsf.modelstore.changes.strategy;

import com.galvofen.framework.model.changes.ModelChanges;
import com.galvofen.wsf.modelstore.changes.ApplyChangesStrategy;
import com.ibm.tyto.journal.ModelAccessInternal;

/**
 * The strategy that applies changes as they are.
 */
public class NullApplyChangesStrategy implements ApplyChangesStrategy {

    /** Does nothing. */
    public void installIfNeeded(ModelAccessInternal access) {
    }

    /** @return the changes, unchanged */
    public ModelChanges transmutateChanges(ModelChanges changes, ModelAccessInternal access) {
        return changes;
    }
}
