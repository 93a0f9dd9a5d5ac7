package com.ibm.tyto.query.model;

/**
 * A restriction on the values a {@link QueryNode} may take.
 */
public interface NodeConstraint {

    /**
     * Hands this constraint to the matching <code>handle</code> method of the handler.
     *
     * @param node the constrained node
     * @param handler the visitor turning the constraint into a query fragment
     */
    void apply(QueryNode node, ConstraintHandler handler);

    /**
     * @return the xsd type URI of the constrained values, or null for any type
     */
    String getTypeUri();
}
