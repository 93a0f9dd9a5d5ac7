package com.galvofen.wsf.modelstore;

import com.galvofen.framework.model.ModelQuery;
import com.galvofen.wsf.modelstore.query.FilteredQuery;

import java.util.List;

/**
 * Access to the model as documents and queries.
 */
public interface DocumentAccess {

    /** @return the model access behind this object */
    ModelAccess asModelAccess();

    /**
     * @param types the one result type
     * @param query a query with a step before and after the search
     * @return the results
     */
    List find(Class[] types, FilteredQuery query);

    /**
     * @param types the one result type
     * @param query the query
     * @return the results
     */
    List find(Class[] types, ModelQuery query);
}
