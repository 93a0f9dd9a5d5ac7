package com.galvofen.wsf.modelstore;

import com.galvofen.framework.model.ModelQuery;
import com.galvofen.framework.model.metadata.MetadataRegistry;
import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;
import com.ibm.tyto.feature.FeatureHome;
import com.ibm.tyto.query.result.ModelQueryResult;

import java.net.URI;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Access to the versioned model: sessions, queries, properties, dates and metadata. Versions are
 * store versions; -1 is the current one.
 */
public interface ModelAccess extends FeatureHome {

    /**
     * @param version the version the session reads at
     * @param mode what the session may do
     * @param ifaceFamily the interfaces the session's things implement
     * @return a new session
     */
    InstanceAccess createSession(long version, SessionMode mode, InterfaceFamily ifaceFamily);

    /**
     * @param version a version
     * @param subjectUri a subject
     * @return when the subject was created, or null
     */
    Date getCreatedDateForSubject(long version, URI subjectUri);

    /**
     * @param version a version
     * @param subjectUri a subject
     * @return when the subject was last changed at or before the version, or null
     */
    Date getModifiedDateForSubject(long version, URI subjectUri);

    /**
     * @param version a version
     * @param id a subject
     * @return its values by predicate
     */
    Map<CUri, Set<TypedLexicalValue>> loadRawProperties(long version, CUri id);

    /**
     * @param version a version
     * @param namespaceUri a namespace
     * @return true when the namespace has no statement at the version
     */
    boolean isNamespaceEmpty(long version, URI namespaceUri);

    /** @return the current version of the store */
    long getCurrentVersion();

    /**
     * @param subjectUri a subject
     * @return true when the subject may not be changed
     */
    boolean isReadOnly(URI subjectUri);

    /**
     * @param queryName the name of a query defined in the schema
     * @return the query
     */
    ModelQuery namedQuery(String queryName);

    /**
     * @param description a description
     * @param rdqlQuery the RDQL text
     * @return the query
     * @throws SecurityException when explicit queries are not allowed
     */
    ModelQuery explicitQuery(String description, String rdqlQuery) throws SecurityException;

    /**
     * @param elementType the type of the first result column
     * @param query the query
     * @return the first column of every result row
     */
    <T> List<? extends T> find(Class<T> elementType, ModelQuery query);

    /**
     * @param types the one result type
     * @param query the query
     * @return the first column of every result row
     */
    List find(Class[] types, ModelQuery query);

    /**
     * @param query a query whose first column holds subjects
     * @param predicates the predicates to read
     * @return the values of those predicates, by subject and predicate
     */
    Map<CUri, Map<CUri, Set<Object>>> findProperties(ModelQuery query, Set<CUri> predicates);

    /**
     * @param query the query
     * @return all result rows
     */
    ModelQueryResult findAll(ModelQuery query);

    /**
     * @param version a version
     * @return the metadata of the schema at the version
     */
    MetadataRegistry getMetadataRegistry(long version);
}
