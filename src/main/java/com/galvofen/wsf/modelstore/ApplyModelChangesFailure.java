package com.galvofen.wsf.modelstore;

import com.galvofen.framework.model.ModelException;

/**
 * Model changes could not be applied to the store.
 */
public class ApplyModelChangesFailure extends ModelException {
    private static final long serialVersionUID = 1L;

    /** @param cause the failure of the store */
    public ApplyModelChangesFailure(Throwable cause) {
        super(cause);
    }
}
