package com.galvofen.wsf.modelstore.changes;

import com.galvofen.framework.model.changes.ModelChanges;
import com.ibm.tyto.journal.ModelAccessInternal;

/**
 * Rewrites model changes before they are applied, for example to add conditions.
 */
public interface ApplyChangesStrategy {

    /** @param access the model access the strategy serves; installing twice has no effect */
    void installIfNeeded(ModelAccessInternal access);

    /**
     * @param changes the changes as submitted
     * @param access the model access they are applied to
     * @return the changes to apply
     */
    ModelChanges transmutateChanges(ModelChanges changes, ModelAccessInternal access);
}
