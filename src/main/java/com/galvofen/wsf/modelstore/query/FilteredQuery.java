package com.galvofen.wsf.modelstore.query;

import com.galvofen.framework.model.ModelQuery;

import java.util.List;

/**
 * A query with a step before the search and a filter on its results.
 */
public interface FilteredQuery {

    /** @return the query to run on the store */
    ModelQuery getPreprocessedQuery();

    /**
     * @param results the results of the search
     * @return the results to hand back
     */
    List postprocess(List results);
}
