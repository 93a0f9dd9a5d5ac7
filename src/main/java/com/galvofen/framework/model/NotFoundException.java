package com.galvofen.framework.model;

/**
 * A model object that had to exist was not found.
 */
public class NotFoundException extends ModelException {
    private static final long serialVersionUID = 1L;

    /** @param message the message */
    public NotFoundException(String message) {
        super(message);
    }
}
