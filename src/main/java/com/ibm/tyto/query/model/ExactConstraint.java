package com.ibm.tyto.query.model;

/**
 * Restricts a node to one value of one type.
 */
public class ExactConstraint implements NodeConstraint {
    private final String _typeUri;
    private final Object _value;

    /**
     * @param typeUri xsd type URI of the value
     * @param value the value, in a form the storage mapper converts to that type
     */
    public ExactConstraint(String typeUri, Object value) {
        _typeUri = typeUri;
        _value = value;
    }

    /** @return the value to match */
    public Object getValue() {
        return _value;
    }

    public String getTypeUri() {
        return _typeUri;
    }

    public void apply(QueryNode node, ConstraintHandler handler) {
        handler.handle(node, this);
    }

    public String toString() {
        return "= " + _value;
    }
}
