package com.galvofen.framework.model;

import com.galvofen.framework.i18n.Messages;

/**
 * Unchecked failure of the model layer.
 */
public class ModelException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /** @param message the message */
    public ModelException(String message) {
        super(message);
    }

    /** @param cause the cause */
    public ModelException(Throwable cause) {
        super(cause);
    }

    /**
     * @param message the message
     * @param cause the cause
     */
    public ModelException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * @param key a key of the framework messages
     * @return an exception with that message
     */
    public static ModelException message(String key) {
        return new ModelException(Messages.getString(key));
    }
}
