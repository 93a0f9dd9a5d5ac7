package com.galvofen.fabric.triples;

/**
 * Thrown when changes are applied against a base version that is no longer the current one.
 */
public class VersionMismatchException extends RuntimeException {

    /** @param message describes the expected and the current version */
    public VersionMismatchException(String message) {
        super(message);
    }
}
