package com.ibm.tyto.query.model;

/**
 * One statement pattern of a {@link TripleQuery}, with version bounds.
 */
public class QueryArc {
    private final String _name;
    private final QueryNode _subject;
    private final QueryNode _predicate;
    private final QueryNode _object;
    private final RangeConstraint _start = new RangeConstraint();
    private final RangeConstraint _end = new RangeConstraint();

    QueryArc(String name, QueryNode subject, QueryNode predicate, QueryNode object) {
        _name = name;
        _subject = subject;
        _predicate = predicate;
        _object = object;
        subject.getSubjectUsages().add(this);
        predicate.getPredicateUsages().add(this);
        object.getObjectUsages().add(this);
    }

    /** @return the arc's name in its query: A0, A1, ... */
    public String getName() {
        return _name;
    }

    /** @return true when subject, predicate and object are all set */
    public boolean isComplete() {
        return _subject != null && _predicate != null && _object != null;
    }

    /** @return the bounds on the version the statement was asserted at */
    public RangeConstraint getStartConstraint() {
        return _start;
    }

    /** @return the bounds on the version the statement was retracted at */
    public RangeConstraint getEndConstraint() {
        return _end;
    }

    public QueryNode getSubject() {
        return _subject;
    }

    public QueryNode getPredicate() {
        return _predicate;
    }

    public QueryNode getObject() {
        return _object;
    }

    /**
     * Restricts the arc to statements active at the version: asserted at or before it and
     * retracted after it.
     *
     * @param version the version
     */
    public void setEffectiveAt(long version) {
        RangeConstraint.LESS_OR_EQUAL.restrict(_start, version);
        RangeConstraint.GREATER_THAN.restrict(_end, version);
    }

    public String toString() {
        return _name + "(" + _subject + ", " + _predicate + ", " + _object + ")";
    }
}
