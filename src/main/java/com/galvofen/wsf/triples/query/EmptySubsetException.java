package com.galvofen.wsf.triples.query;

/**
 * Thrown when a query node is constrained to an empty set of values, so the query can match
 * nothing.
 */
public class EmptySubsetException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * @param symbol the symbol of the node
     */
    public EmptySubsetException(String symbol) {
        super(symbol);
    }
}
