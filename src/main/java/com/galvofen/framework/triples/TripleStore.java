package com.galvofen.framework.triples;

import com.ibm.tyto.feature.FeatureHome;
import com.ibm.tyto.query.model.QueryTransform;
import com.ibm.tyto.query.model.TripleQuery;
import com.ibm.tyto.query.result.TripleResultSet;
import com.galvofen.fabric.triples.Arc;
import com.galvofen.fabric.triples.Statement;
import com.galvofen.fabric.triples.VersionMismatchException;
import com.galvofen.framework.triples.changes.TripleChanges;
import com.galvofen.framework.triples.changes.TripleHistory;
import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;
import com.galvofen.wsf.triples.changes.ApplyTripleChangesReport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Collection;
import java.util.List;

/**
 * Interface for triples abstracted in terms that can be expressed in an RDF
 * triple store. How these triples are persisted is not defined here. This
 * interface is loosely grouped according to the type of services offered by
 * each method. These groups are:
 * <ul>
 * <li> Static Store Context</li>
 * <li> Namespace Methods</li>
 * <li> Statement Accessors</li>
 * <li> Arc Construction </li>
 * <li> Bulk Updates </li>
 * <li> Active Transactions</li>
 * <li> Triplestore Versioning </li>
 * <li> Queries </li>
 * </ul>
 */
public interface TripleStore extends FeatureHome {

    /*
     * Symbolic version identifiers.
     */
    /** used to default to the latest schema version in the store. */
    long CURRENT_VERSION = -1L;

    /**
     * When this store no longer required, the releasing component should call
     * this method to allow the store to free its resources.
     */
    void close();

    /**
     * Static Store Context.
     */

    /**
     * This method clears all of the arcs for the current partition. <b>Use with
     * care</b>
     */
    void dropAllStatements();

    /**
     * Indicates the partition to which changes in this session will be
     * applied. A versioning session can then push changes back from this
     * partition to the main store.
     *
     * @param partition
     */
    void setPartition(CUri partition);

    /**
     * Indicates the partition to which changes in this session will be
     * applied. A versioning session can then push changes back from this
     * partition to the main store.
     *
     * @param partition
     */
    void setPartition(String partition);

    /*
     * Namespace methods.
     */

    /**
     * Rolls back the partition to the abstract version indicated.
     *
     * @param version
     *            CURRENT_VERSION or a revision number
     */
    void revertToVersion(long version);

    /**
     * @return the list of namespaces stored in this triple store.
     */
    List<String> allKnownNamespaces();

    /**
     * Replaces all the triples in an existing namespace, or adds all the
     * statements in the parsed contents if the namespace is new.
     *
     * @param ns
     *            The namespace to replace or add
     * @param contents
     *            The new contents of the namespace, in turtle format.
     * @param allowRegistered
     *            Allow the replace to delete and replace a registered namespace
     * @return the newly generated version of the store
     */
    long replaceNamespace(String ns, boolean allowRegistered,
            InputStream contents) throws IOException, SecurityException;

    /**
     * Replaces all the triples in an existing namespace, or adds all the
     * statements in the parsed contents if the namespace is new. This method
     * assumes that the caller IS NOT Privileged to replace a registered
     * namespace.
     *
     * @param ns
     * @param contents
     * @return
     * @throws IOException
     * @throws SecurityException
     */
    long replaceNamespace(String ns, InputStream contents) throws IOException,
            SecurityException;

    /**
     * Assuming that the caller is unprivileged, replaces all the triples in an
     * existing namespace and records the governance activity.
     *
     * @param ns
     * @param contents
     * @param governingChanges
     * @return
     * @throws IOException
     */
    long replaceNamespace(String ns, InputStream contents,
            TripleChanges governingChanges) throws IOException;

    /**
     * Retrieves all namespaces in this triple store.
     *
     * @param version
     *            The schema revision to back up
     * @param out
     *            The out stream to write
     * @param governancePrefix The prefix for governed namespaces
     */
    void backupAllNamespaces(long version, OutputStream out, String governancePrefix) throws IOException;

    /**
     * Retrieves all schema namespaces in this triple store.
     *
     * @param version The schema revision to back up
     * @param out The out stream to write
     * @param governancePrefix The prefix for governed namespaces
     */
    void backupSchemaNamespaces(long version, OutputStream out, String governancePrefix) throws IOException;

    /**
     * Retrieves the schema changes between two schema revisions.
     *
     * @param firstVersion The first version.
     * @param secondVersion The second version.
     * @return The triple changes in the differing versions
     */
    TripleChanges getSchemaChanges(Integer firstVersion, Integer secondVersion);

    /**
     * Retrieves the set of arcs currently active in this store as they may be
     * used to support the runtime. In the default representation, this operation
     * is not restricted by namespace or type, so this operation may be subject
     * to performance consideration.
     *
     * @param version
     * @return
     */
    List<Arc> getActiveSchemaArcs(long version);

    /**
     * Retrieves all statements for the namespace ns in this triple store.
     *
     * @param version
     *            The schema revision to back up
     * @param namespace
     *            The namespace to backup
     * @param out
     *            The out stream to write
     */
    void backupNamespace(String namespace, long version, OutputStream out) throws IOException;

    /**
     * Retrieves all statements matching the namespace ns.
     *
     * @param version
     *            The schema revision
     * @param ns
     *            The namespace to fetch statements for.
     * @return All statements for the namespace ns.
     */
    List<Statement> allStatementsForNamespace(long version, String ns);

    /**
     * Retrieves the count of statements in a namespace
     * @param version the version of the store for which this operation will be applied
     * @param ns
     * @return
     */
    Long countStatementsForNamespace(long version, String ns);

    /**
     * Retrieves the version in which the subject first appeared. Will return
     * <code>null</code> for triples that have not yet been committed to the store.
     * @param subject
     * @return Version the subject was introduced in; null if none
     */
    VersionInfo subjectIntroducedAt(CUri subject);

    /**
     * Returns all the statements with an explicit subject specified as in the
     * query subject. Returned as interfaces F here. Does not include sameAs
     * statements -- there are other methods for that. Note to optimize this in
     * the store impl: the cardinality of the subject is frequently high, while
     * the cardinality of the predicate is frequently very small.
     *
     * @param version
     *            The symbolic revision of the partition to search
     * @param subject
     *            The subject to match
     * @return the set of matching triples in this store
     */
    List<Statement> allStatementsForSubject(long version, CUri subject);

    /**
     * Returns all the statements with an explicit subjects specified as in the
     * query subject. Returned as interfaces F here. Does not include sameAs
     * statements -- there are other methods for that. Note to optimize this in
     * the store impl: the cardinality of the subject is frequently high, while
     * the cardinality of the predicate is frequently very small.
     * <p>
     * NOTE: These results are in an undefined order.
     *
     * @param version
     *            The symbolic revision of the partition to search
     * @param subject
     *            The subject to match
     * @return the set of matching triples in this store
     */
    List<Statement> allStatementsForSubjects(long version, Collection<CUri> subject);

    /**
     * Returns the statements for the given subjects, restricted to the given
     * predicates.
     */
    List<Statement> filteredStatementsForSubjects(
            long version, Collection<CUri> subject, Collection<CUri> predicates);

    /**
     * Returns all of the statements regardless of context or presence of 'sys:dropped'
     * provenance for the given subject.
     *
     * @param subject
     * @return
     */
    List<Statement> allStatementsForSubjectIncludingRemoved(CUri subject);

    /**
     * Query method. Query is a search partition construct that specifies what
     * namespaces to search in and what query to execute. Will return a list of
     * objects of type QueryResults or one of its subclasses. The query
     * infrastructure will be extended to be able to evaluate a BooleanQuery,
     * which will have to use the same query infrastructure used to evaluate
     * subquery elements of other queries.
     *
     * @param spec
     *            The subsetspecification for this search
     * @return Filled in places holders from the matching queries... or
     *         'queryresult' equivalents.
     */
    List<Object[]> allStatementsForQuery(SubsetSpecification spec);

    /**
     * Overload taking a SubsetSpecification. Each result row comes back as an array of
     * TypedLexicalValue rather than the plain Object arrays returned by allStatementsForQuery.
     */
    List<TypedLexicalValue[]> resultsForQuery(SubsetSpecification queryModel);

    /**
     * Overload taking a TripleQuery model, with results as a TripleResultSet instead of a list.
     * Passing a bare null literal is ambiguous between the two resultsForQuery overloads and needs
     * a cast to pick one.
     */
    TripleResultSet resultsForQuery(final TripleQuery queryModel);


    /**
     * Returns an arc object (not yet stored) that has the URIs used in uri
     * objects replaced by prospective triple store identifiers.
     *
     * @param s
     *            The subject of the arc
     * @param p
     *            The predicate of the arc
     * @param obj
     *            The object of the arc
     */
    Arc createArc(URI s, URI p, Object obj);

    /**
     * Returns an arc object (not yet stored) that has the URIs used in uri
     * objects replaced by prospective triple store identifiers.
     *
     * @param s
     *            The subject of the arc
     * @param p
     *            The predicate of the arc
     * @param obj
     *            The object of the arc
     */
    Arc createArc(CUri s, CUri p, Object obj);

    /*
     * Bulk Updates.
     */

    /**
     * Perform a bulk update to the triple store. changes contains everything
     * that's changed. changes is applied to the store's current partition. This
     * message always returns a single version identifier
     *
     * @param governingChanges
     */
    long applyChanges(TripleChanges governingChanges)
            throws ApplyChangesFailure, SecurityException,
            UnsupportedOperationException;

    /**
     * Apply changes to the store, failing if the base version is not current.
     * 
     * @param govChanges
     * @param baseVersion
     *          The version onto which the changes should be applied. If this
     *          version is not the store's current version, the apply will fail.
     * @return
     * @throws VersionMismatchException
     */
    VersionInfo applyChanges(TripleChanges govChanges, long baseVersion)
            throws VersionMismatchException;
    
    /**
     * Dry-run application of changes to test for error conditions or improper
     * arguments. Performs equivalent precondition tests as applyChanges without
     * actually changing the underlying triple store.
     *
     * @param changeList
     * @return a report of the problems that arise during application of the changes.
     */
    ApplyTripleChangesReport testChanges(TripleChanges changeList);

    /**
     * List the changes applied to the triple store. Changes for version
     * (previousVersion + 1) are the first change in the list.
     *
     * @param previousVersion
     * @param version
     * @return
     */
    TripleChanges listChanges(long previousVersion, long version) throws IndexOutOfBoundsException;

    /**
     * Import the given history of changes into the Triple Store. The changes will be added to the current version
     * of the store, thereby creating (changes.count) new versions.
     * <p/>
     * Note that this function does not apply the triple changes themselves to the store, nor is this function intended
     * for general use. Rather, this function is used to replicate the version history of one store into another.
     *
     * @param incoming The changes to add
     * @return The version of the store at the end of the triple changes
     */
    String integrateChanges(TripleHistory incoming);

    /**
     * Poll for changes in this Triple Store from a specified version. If there are versions after (and NOT including)
     * the one provided, those changes will be included in the returned set. Otherwise, the change set be empty (but
     * will still have this version as its upperVersion).
     * <p/>
     * If the requested poll from version does not exist or is in the future, throws an exception
     *
     * @param fromVersion The version to start from
     * @return A changelist representing the newest version found
     */
    TripleHistory pollChanges(long fromVersion);

    /**
     * Triple store revision editors.
     */

    /**
     * The current version of the store. Useful for calls to work with Triple
     * Changes and changesets.
     *
     * @return current store version
     */
    long getCurrentVersion();

    /**
     * Returns the VersionInfo bean for the current version of this
     * TripleStore under the assumption that there has been a previous
     * <code>commit()</code> operation.
     *
     * @return the current version and how this store came to be that way.
     */
    VersionInfo getCurrentVersionInfo();

    /**
     * Returns the VersionInfo for the given store version.
     *
     * @param storeVersion
     * @return
     */
    VersionInfo getVersionInfo(long storeVersion);
    
    /**
     * Returns a list of versions given a range
     * 
     * @param fromVersion starting version
     * @param toVersion last revision
     * @param includeChangeIdInfo include Change Id information
     * @return list of versions
     */
    List<? extends VersionInfo> getVersionInfo(final long fromVersion, final long toVersion, boolean includeChangeIdInfo);

    /**
     * Returns the VersionInfo bean for the version that corresponds with the
     * given submission ID, or null if none.
     *
     * @param submissionId
     * @return
     */
    VersionInfo findVersionForSubmission(String submissionId);

    /**
     * Returns the VersionInfo bean for the version that corresponds with the
     * given change list ID, or null if none.
     *
     * @param changeListId
     * @return
     */
    VersionInfo findVersionForChangeList(String changeListId);

    /**
     * Returns the previous version which changed the schema of the given
     * namespace ns, at or before (less than or equal to) the given
     * version, or null if none. If null is passed as the second parameter,
     * returns the previous version which changed any namespace.
     *
     * @param version
     * @param ns
     * @return
     */
    VersionInfo findPreviousSchemaChange(long version, String ns);

    /**
     * Returns the next version which changed the schema of the given namespace
     * ns, after (greater than) the given version, or null if none. If
     * null is passed as the second parameter, returns the next version which
     * changed any namespace.
     *
     * @param version
     * @param ns
     * @return
     */
    VersionInfo findNextSchemaChange(long version, String ns);

    /**
     * Queries. The query operation provides support for query transforms.
     * Transforms may be invoked on query, or applied directly to arcs via their
     * persistence ids.
     */
    /**
     * Register a transform for the context of this triple store
     *
     * @param transformer
     */
    void registerTransform(QueryTransform transformer);

    /**
     * Clones the current partition to the given partition.
     */
    void clonePartitionTo(CUri partition);

}
