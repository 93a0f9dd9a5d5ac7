package com.ibm.tyto.query.model;

/**
 * Visitor over the kinds of {@link NodeConstraint}.
 */
public interface ConstraintHandler {

    /** Handles an exact match. */
    void handle(QueryNode node, ExactConstraint exact);

    /** Handles a match against one of several values. */
    void handle(QueryNode node, OneOfConstraint oneOf);

    /** Handles a (NOT) LIKE match on strings. */
    void handle(QueryNode node, LikeConstraint like);

    /** Handles an exclusion of several values. */
    void handle(QueryNode node, NotInConstraint notIn);

    /** Handles a match (or exclusion) against the results of a nested query. */
    void handle(QueryNode node, SubQueryConstraint subQuery);

    /** Handles a range restriction. */
    void handle(QueryNode node, RangeConstraint range);
}
