package com.ibm.tyto.query.model;

/**
 * Rewrites a triple query in place before it is run.
 */
public interface QueryTransform {

    /**
     * @param query the query to rewrite; changed in place
     */
    void transform(TripleQuery query);
}
