package com.ibm.tyto.query.model;

/**
 * Excludes several values of one type from a node.
 */
public class NotInConstraint extends BaseSetConstraint {

    /**
     * @param typeUri xsd type URI of the values
     * @param values the excluded values
     */
    public NotInConstraint(String typeUri, Object... values) {
        super(typeUri, values);
    }

    public void apply(QueryNode node, ConstraintHandler handler) {
        handler.handle(node, this);
    }
}
