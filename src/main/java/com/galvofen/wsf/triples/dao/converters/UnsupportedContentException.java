package com.galvofen.wsf.triples.dao.converters;

/**
 * Thrown when content cannot be stored, for example a blank subject or a wrong base:ontology.
 */
public class UnsupportedContentException extends RuntimeException {

    /** @param message what is not supported */
    public UnsupportedContentException(String message) {
        super(message);
    }

    /** @param cause why the content is not supported */
    public UnsupportedContentException(Throwable cause) {
        super(cause);
    }
}
