package com.galvofen.wsf.triples.store;

import com.ibm.tyto.query.model.QueryTransform;
import com.ibm.tyto.query.model.TripleQuery;
import com.ibm.tyto.query.result.TripleResultSet;
import com.galvofen.framework.triples.SubsetSpecification;
import com.galvofen.wsf.support.uri.CUri;

import java.util.List;

/**
 * Runs triple queries against the statement tables.
 */
public interface IQueryBridge {

    /**
     * Adds a transform applied to every query before it runs.
     */
    void registerTransform(QueryTransform transform);

    /**
     * Runs the query of the specification at the version, in the specification's partition.
     *
     * @return the rows, each a List of TypedLexicalValue; empty when the query names unknown
     *         values
     */
    List find(long concreteVersion, SubsetSpecification spec);

    /**
     * Runs the query in the partition, without transforms.
     *
     * @return the rows
     */
    TripleResultSet find(TripleQuery query, CUri partition);
}
