package com.ibm.tyto.query.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A conjunctive query over statements: arcs joined through shared nodes, and an ordered list of
 * result nodes.
 */
public class TripleQuery {
    private final Map<String, QueryNode> _nodes = new LinkedHashMap<String, QueryNode>();
    private final List<QueryArc> _arcs = new ArrayList<QueryArc>();
    private final List<QueryNode> _results = new ArrayList<QueryNode>();

    /**
     * Adds an arc whose positions are the nodes of the given symbols, creating the nodes that do
     * not exist yet. Arcs are named A0, A1, ... in creation order.
     *
     * @return the new arc
     */
    public QueryArc arc(String subject, String predicate, String object) {
        QueryArc arc = new QueryArc("A" + _arcs.size(), node(subject), node(predicate), node(object));
        _arcs.add(arc);
        return arc;
    }

    /**
     * Appends the node of the symbol (created when new) to the result columns.
     */
    public void addResult(String symbol) {
        addResult(node(symbol));
    }

    /**
     * Appends the node to the result columns.
     */
    public void addResult(QueryNode node) {
        _results.add(node);
    }

    /** @return the result nodes, in column order */
    public List<QueryNode> results() {
        return _results;
    }

    /** @return the arcs, in creation order */
    public List<QueryArc> arcs() {
        return _arcs;
    }

    /** Restricts every arc to statements active at the version, as {@link QueryArc#setEffectiveAt}. */
    public void setEffectiveAt(long version) {
        for (QueryArc arc : _arcs) {
            arc.setEffectiveAt(version);
        }
    }

    /** @return the nodes, in creation order */
    public Collection<QueryNode> nodes() {
        return _nodes.values();
    }

    /** @return whether the query spans partitions; always false */
    public boolean isCrossPartition() {
        return false;
    }

    /** @return the query to run after this one and merge; always null */
    public TripleQuery nextQuery() {
        return null;
    }

    QueryNode node(String symbol) {
        QueryNode node = _nodes.get(symbol);
        if (node == null) {
            node = new QueryNode(symbol);
            _nodes.put(symbol, node);
        }
        return node;
    }

    public String toString() {
        return "SELECT " + _results + " WHERE " + _arcs;
    }
}
