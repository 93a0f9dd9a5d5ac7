package com.ibm.tyto.query.model;

/**
 * Restricts a node to one of several values of one type.
 */
public class OneOfConstraint extends BaseSetConstraint {

    /**
     * @param typeUri xsd type URI of the values
     * @param values the allowed values
     */
    public OneOfConstraint(String typeUri, Object... values) {
        super(typeUri, values);
    }

    public void apply(QueryNode node, ConstraintHandler handler) {
        handler.handle(node, this);
    }
}
