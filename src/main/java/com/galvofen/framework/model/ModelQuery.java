package com.galvofen.framework.model;

import com.galvofen.framework.triples.SubsetSpecification;

/**
 * A query on the model: named (its RDQL comes from the metadata registry) or explicit (RDQL
 * text), run at a version (-1 = current) with positional URI parameters ?_0, ?_1, ...
 */
public interface ModelQuery {

    /** @return the query name, or null for an explicit query */
    String getName();

    /** @return the description */
    String getDescription();

    /** @return the version the query runs at; -1 is the current one */
    long getVersion();

    /** @param version the version the query runs at; -1 is the current one */
    void setVersion(long version);

    /**
     * Binds the next positional parameter (?_0, then ?_1, ...) to a URI.
     *
     * @param uri the URI text
     * @return this query
     */
    ModelQuery uriParam(String uri);

    /** @return the subset specification that runs this query on the store */
    SubsetSpecification toSubsetSpecification();
}
