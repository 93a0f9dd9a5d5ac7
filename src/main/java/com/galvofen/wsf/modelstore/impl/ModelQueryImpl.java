package com.galvofen.wsf.modelstore.impl;

import com.galvofen.framework.model.ModelException;
import com.galvofen.framework.model.ModelQuery;
import com.galvofen.framework.triples.SubsetSpecification;
import com.galvofen.wsf.support.uri.CUri;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named or explicit RDQL query. A named query takes its RDQL from the metadata registry of the
 * query's version.
 */
public class ModelQueryImpl implements ModelQuery {
    private final MetadataRegistryLookup _lookup;
    private final String _name;
    private final String _description;
    private final String _rdql;
    private final Map<String, CUri> _params = new LinkedHashMap<String, CUri>();
    private long _version = -1;

    /**
     * @param lookup where the RDQL of the named query is found
     * @param queryName the name of a query defined in the schema
     */
    public ModelQueryImpl(MetadataRegistryLookup lookup, String queryName) {
        this(lookup, queryName, queryName, null);
    }

    /**
     * @param lookup the metadata lookup
     * @param description a description
     * @param rdql the RDQL text
     */
    public ModelQueryImpl(MetadataRegistryLookup lookup, String description, String rdql) {
        this(lookup, null, description, rdql);
    }

    private ModelQueryImpl(MetadataRegistryLookup lookup, String name, String description, String rdql) {
        _lookup = lookup;
        _name = name;
        _description = description;
        _rdql = rdql;
    }

    public String getName() {
        return _name;
    }

    public String getDescription() {
        return _description;
    }

    public long getVersion() {
        return _version;
    }

    public void setVersion(long version) {
        _version = version;
    }

    public ModelQuery uriParam(String uri) {
        _params.put("_" + _params.size(), CUri.create(uri));
        return this;
    }

    /**
     * @throws ModelException when the schema at the query's version defines no query of its name
     */
    public SubsetSpecification toSubsetSpecification() {
        String rdql = _rdql;
        if (null == rdql) {
            rdql = _lookup.getMetadataRegistry(_version).getQueryRdql(_name);
            if (null == rdql) {
                throw new ModelException("No query named " + _name + " at version " + _version);
            }
        }
        SubsetSpecification spec = new SubsetSpecification();
        spec.setRdqlQuery(rdql);
        spec.setParams(_params);
        spec.setVersion(_version);
        return spec;
    }
}
