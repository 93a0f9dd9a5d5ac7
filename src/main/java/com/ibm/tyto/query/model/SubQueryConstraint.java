package com.ibm.tyto.query.model;

/**
 * Restricts a node to (or, inverse, excludes it from) the single result column of a nested query.
 */
public class SubQueryConstraint implements NodeConstraint {
    private final String _typeUri;
    private final TripleQuery _subQuery;
    private final boolean _inverse;

    /**
     * @param typeUri xsd type URI of the node's values
     * @param subQuery nested query with exactly one result node
     * @param inverse true for NOT IN
     */
    public SubQueryConstraint(String typeUri, TripleQuery subQuery, boolean inverse) {
        _typeUri = typeUri;
        _subQuery = subQuery;
        _inverse = inverse;
    }

    /** @return true for NOT IN */
    public boolean isInverse() {
        return _inverse;
    }

    /** @return the nested query */
    public TripleQuery getSubQuery() {
        return _subQuery;
    }

    public String getTypeUri() {
        return _typeUri;
    }

    public void apply(QueryNode node, ConstraintHandler handler) {
        handler.handle(node, this);
    }

    public String toString() {
        return (_inverse ? "NOT IN (" : "IN (") + _subQuery + ")";
    }
}
