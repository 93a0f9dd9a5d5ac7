package com.ibm.tyto.query.model;

/**
 * Restricts a string node with a SQL LIKE pattern (<code>%</code>, <code>_</code>, and
 * <code>\</code> as escape).
 */
public class LikeConstraint implements NodeConstraint {
    private final String _likeExpression;
    private final boolean _caseInsensitive;
    private final boolean _inverse;

    /**
     * @param likeExpression the LIKE pattern
     * @param caseInsensitive whether case is ignored
     * @param inverse true for NOT LIKE
     */
    public LikeConstraint(String likeExpression, boolean caseInsensitive, boolean inverse) {
        _likeExpression = likeExpression;
        _caseInsensitive = caseInsensitive;
        _inverse = inverse;
    }

    /** @return the LIKE pattern, or null for no restriction */
    public String getLikeExpression() {
        return _likeExpression;
    }

    /** @return whether case is ignored */
    public boolean isCaseInsensitive() {
        return _caseInsensitive;
    }

    /** @return true for NOT LIKE */
    public boolean isInverse() {
        return _inverse;
    }

    public String getTypeUri() {
        return "http://www.w3.org/2001/XMLSchema#string";
    }

    public void apply(QueryNode node, ConstraintHandler handler) {
        handler.handle(node, this);
    }

    public String toString() {
        return (_inverse ? "NOT LIKE " : "LIKE ") + _likeExpression;
    }
}
