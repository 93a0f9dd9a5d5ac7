package com.ibm.tyto.feature;

/**
 * Thrown when a feature is asked for that is not registered.
 */
public class FeatureUnsupportedException extends RuntimeException {

    /** @param message names the missing feature */
    public FeatureUnsupportedException(String message) {
        super(message);
    }
}
