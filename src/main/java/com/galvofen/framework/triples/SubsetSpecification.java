package com.galvofen.framework.triples;

import com.ibm.tyto.query.model.TripleQuery;
import com.galvofen.wsf.support.uri.CUri;

import java.util.Map;

/**
 * Describes a query on a triple store: either RDQL text with its parameters, or a
 * {@link TripleQuery}; the RDQL wins when both are set.
 */
public class SubsetSpecification {
    private String _rdqlQuery;
    private Map _params;
    private TripleQuery _tripleQuery;
    private CUri _partition;
    private long _version = TripleStore.CURRENT_VERSION;

    /** @return the RDQL text, or null */
    public String getRdqlQuery() {
        return _rdqlQuery;
    }

    public void setRdqlQuery(String rdqlQuery) {
        _rdqlQuery = rdqlQuery;
    }

    /** @return the values of the RDQL parameters ?_N, keyed "_N"; may be null */
    public Map getParams() {
        return _params;
    }

    public void setParams(Map params) {
        _params = params;
    }

    /** @return the query model, or null */
    public TripleQuery getTripleQuery() {
        return _tripleQuery;
    }

    public void setTripleQuery(TripleQuery tripleQuery) {
        _tripleQuery = tripleQuery;
    }

    /** @return the partition to query */
    public CUri getPartition() {
        return _partition;
    }

    public void setPartition(CUri partition) {
        _partition = partition;
    }

    /** @return the version to query; -1 (the default) is the current one */
    public long getVersion() {
        return _version;
    }

    public void setVersion(long version) {
        _version = version;
    }
}
