package com.ibm.tyto.query.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A named node of a {@link TripleQuery}: joins the arcs that use it, and may carry a constraint.
 */
public class QueryNode {
    private final String _symbol;
    private final List<QueryArc> _partitionUsages = new ArrayList<QueryArc>();
    private final List<QueryArc> _subjectUsages = new ArrayList<QueryArc>();
    private final List<QueryArc> _predicateUsages = new ArrayList<QueryArc>();
    private final List<QueryArc> _objectUsages = new ArrayList<QueryArc>();
    private NodeConstraint _constraint;

    QueryNode(String symbol) {
        _symbol = symbol;
    }

    /** @return the symbol naming this node in its query */
    public String getSymbol() {
        return _symbol;
    }

    /** @return the arcs using this node as partition (never filled by the query builder) */
    public List<QueryArc> getPartitionUsages() {
        return _partitionUsages;
    }

    /** @return the arcs using this node as subject */
    public List<QueryArc> getSubjectUsages() {
        return _subjectUsages;
    }

    /** @return the arcs using this node as predicate */
    public List<QueryArc> getPredicateUsages() {
        return _predicateUsages;
    }

    /** @return the arcs using this node as object */
    public List<QueryArc> getObjectUsages() {
        return _objectUsages;
    }

    /** @return the number of places this node is used in */
    public int getUsageCount() {
        return _partitionUsages.size() + _subjectUsages.size() + _predicateUsages.size()
                + _objectUsages.size();
    }

    /**
     * @return the first usage, looking at partition, subject, predicate and then object usages;
     *         null when unused
     */
    public QueryArc getSomeUsage() {
        List<QueryArc> usages = !_partitionUsages.isEmpty() ? _partitionUsages
                : !_subjectUsages.isEmpty() ? _subjectUsages
                : !_predicateUsages.isEmpty() ? _predicateUsages : _objectUsages;
        return usages.isEmpty() ? null : usages.get(0);
    }

    /**
     * @return true when the node is used in a position that always holds a resource (partition,
     *         subject or predicate)
     */
    public boolean isBoundAsResource() {
        return !(_partitionUsages.isEmpty() && _subjectUsages.isEmpty() && _predicateUsages.isEmpty());
    }

    /** @return the type URI of the constraint, or null for an unconstrained (any) node */
    public String getTypeUri() {
        return _constraint == null ? null : _constraint.getTypeUri();
    }

    public NodeConstraint getConstraint() {
        return _constraint;
    }

    public void setConstraint(NodeConstraint constraint) {
        _constraint = constraint;
    }

    /**
     * Restricts this node to one value.
     *
     * @param typeUri xsd type URI of the value
     * @param value the value
     */
    public void setExact(String typeUri, Object value) {
        setConstraint(new ExactConstraint(typeUri, value));
    }

    public String toString() {
        return _constraint == null ? _symbol : _symbol + " " + _constraint;
    }
}
