package com.galvofen.wsf.modelstore;

/**
 * How a session may use the model.
 */
public enum SessionMode {
    /** The session reads and writes. */
    READ_WRITE_SESSION
}
