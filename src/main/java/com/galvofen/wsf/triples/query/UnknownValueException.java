package com.galvofen.wsf.triples.query;

/**
 * Thrown when a query refers to values the store does not hold.
 */
public class UnknownValueException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final String _role;
    private final Object _value;

    /**
     * @param value the unknown value (or list of values)
     */
    public UnknownValueException(Object value) {
        super("Unknown value: " + value);
        _role = null;
        _value = value;
    }

    /**
     * @param role the role of the value in the query, e.g. "predicate"
     * @param cause the exception naming the value
     */
    public UnknownValueException(String role, UnknownValueException cause) {
        super("Unknown " + role + ": " + cause.getValue(), cause);
        _role = role;
        _value = cause.getValue();
    }

    /** @return the role of the value, or null */
    public String getRole() {
        return _role;
    }

    /** @return the unknown value */
    public Object getValue() {
        return _value;
    }
}
