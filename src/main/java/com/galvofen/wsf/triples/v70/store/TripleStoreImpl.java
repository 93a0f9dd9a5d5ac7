/*
 * Serves a versioned, partitioned triple store by turning each public call into work on statement,
 * version and value DAOs, two converters and a query bridge. Almost every method resolves the
 * current partition URI to its id and maps CURRENT_VERSION to the newest version number inside the
 * same transaction as its reads, so both describe one consistent state. Transactions come from the
 * TransactionProvider feature that the constructor registers, reached through inTx. Change sets
 * are converted to statement beans in one transaction and applied in a later one, which
 * applyChanges and testChanges both depend on. The partition field is shared by all callers and
 * read on each call, so setPartition redirects every later call on any thread.
 */
package com.galvofen.wsf.triples.v70.store;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.ibm.tyto.feature.FeatureUnsupportedException;
import com.ibm.tyto.journal.JournalAccess;
import com.ibm.tyto.query.model.QueryTransform;
import com.ibm.tyto.query.model.TripleQuery;
import com.ibm.tyto.query.result.TripleResultSet;
import com.ibm.tyto.transaction.TransactionProvider;
import com.ibm.websphere.repository.base.BaseOntology;
import com.ibm.ws.fabric.triples.g11n.TriplestoreApiGlobalization;
import com.galvofen.fabric.triples.Arc;
import com.galvofen.fabric.triples.Statement;
import com.galvofen.fabric.triples.VersionMismatchException;
import com.galvofen.framework.triples.ApplyChangesFailure;
import com.galvofen.framework.triples.SubsetSpecification;
import com.galvofen.framework.triples.VersionInfo;
import com.galvofen.framework.triples.changes.TripleChanges;
import com.galvofen.framework.triples.changes.TripleHistory;
import com.galvofen.support.jena.WrappedModel;
import com.galvofen.wsf.support.spring.subsystem.SubsystemBuilder;
import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;
import com.galvofen.wsf.triples.beans.StatementBean;
import com.galvofen.wsf.triples.beans.UriBean;
import com.galvofen.wsf.triples.beans.VersionRecordBean;
import com.galvofen.wsf.triples.changes.ApplyTripleChangesReport;
import com.galvofen.wsf.triples.condition.IConditionEvaluator;
import com.galvofen.wsf.triples.condition.NullConditionEvaluator;
import com.galvofen.wsf.triples.dao.DaoUtils;
import com.galvofen.wsf.triples.dao.ISqlAccess;
import com.galvofen.wsf.triples.dao.IStatementDao;
import com.galvofen.wsf.triples.dao.IValueDao;
import com.galvofen.wsf.triples.dao.IVersionDao;
import com.galvofen.wsf.triples.dao.InternalChanges;
import com.galvofen.wsf.triples.dao.ListStatementPattern;
import com.galvofen.wsf.triples.dao.converters.ToExternal;
import com.galvofen.wsf.triples.dao.converters.ToInternal;
import com.galvofen.wsf.triples.store.IQueryBridge;
import com.galvofen.wsf.triples.store.TripleStoreInternal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.apache.commons.logging.Log;
import org.springframework.dao.DataAccessException;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The triple store of the 7.0 schema. It works on one partition at a time (the current partition)
 * and runs each public method in one transaction. Versions are the ids of the partition's version
 * records; CURRENT_VERSION stands for the newest one. The namespace of a statement is the
 * namespace its subject is tied to by a base:ontology statement; namespaces come in and go out as
 * Turtle.
 */
public class TripleStoreImpl implements TripleStoreInternal {

    /**
     * Used only by initialize, to note that the schema is being created.
     */
    private static final Log LOG = TriplestoreApiGlobalization.getLog(TripleStoreImpl.class);

    /**
     * Classpath resource holding the schema; initialize expects one statement per semicolon at a
     * line end and treats lines starting with two dashes as comments.
     */
    private static final String DDL_RESOURCE = "/com/ibm/tyto/jdbc/database/derby-schema.ddl";

    /**
     * XML Schema anyURI datatype; writeTurtle writes objects of this type as resources rather than
     * literals.
     */
    private static final String XSD_ANY_URI = "http://www.w3.org/2001/XMLSchema#anyURI";

    /**
     * Features keyed by the interface they implement; a concurrent map lets getFeature run while
     * another thread registers a feature.
     */
    private final Map<Class<?>, Object> _features = new ConcurrentHashMap<Class<?>, Object>();
    /**
     * Passed to the applyChanges calls here except in integrateChanges; its execute does nothing,
     * so no condition can fail through it.
     */
    private final IConditionEvaluator _conditionEvaluator = new NullConditionEvaluator();
    private IStatementDao _statementDao;
    private IVersionDao _versionDao;
    private IValueDao _valueDao;
    private ToInternal _toInternal;
    private ToExternal _toExternal;
    private IQueryBridge _queryBridge;
    private ISqlAccess _sqlAccess;
    private PlatformTransactionManager _transactionManager;
    /**
     * When false, initialize neither probes for the schema nor creates it.
     */
    private boolean _createIndexes = true;
    /**
     * Volatile so a partition set on one thread is seen by later calls on other threads; each call
     * reads it when it needs the partition, without locking.
     */
    private volatile CUri _partition;
    /**
     * Read and written only under this object's monitor, in close and setSubsystemBuilder.
     */
    private SubsystemBuilder _subsystemBuilder;

    /** Work run in a transaction, throwing at most E. */
    private interface Work<R, E extends Exception> {
        /**
         * A single abstract method, so inTx can take lambdas and hand work::run on as a Callable.
         */
        R run() throws E;
    }

    /** Carries a checked exception through the transaction template. */
    private static final class CheckedFailure extends RuntimeException {
        /**
         * TransactionTemplate callbacks cannot throw checked exceptions, so one is wrapped in this
         * runtime type; as a runtime exception it also makes the template roll back.
         */
        CheckedFailure(Exception cause) {
            super(cause);
        }
    }

    /**
     * Creates the store and registers its TransactionProvider feature.
     */
    public TripleStoreImpl() {
        // Uses _transactionManager when called, not when registered, so setTransactionManager must
        // run before the first transactional call; with the template's default propagation, a call
        // made inside an existing transaction joins it.
        registerTripleStoreFeature(TransactionProvider.class, new TransactionProvider() {
            public Object doInTransaction(final Callable callable) throws Exception {
                try {
                    return new TransactionTemplate(_transactionManager).execute(status -> {
                        try {
                            // Runtime exceptions pass through as they are, which already makes the
                            // template roll back.
                            return callable.call();
                        } catch (RuntimeException e) {
                            throw e;
                        } catch (Exception e) {
                            throw new CheckedFailure(e);
                        }
                    });
                } catch (CheckedFailure failure) {
                    // After the rollback, the caller sees the original checked exception instead
                    // of the wrapper.
                    throw (Exception) failure.getCause();
                }
            }
        });
    }

    /**
     * Creates the schema from the shipped DDL when it is absent, unless index creation is turned
     * off. Called by the bean factory once the store is wired.
     */
    public void initialize() {
        if (!_createIndexes) {
            return;
        }
        try {
            // Probe that reads no rows but fails when w_version is missing; any
            // DataAccessException here, whatever its cause, is taken as an absent schema.
            _sqlAccess.getTemplate().queryForList("SELECT id FROM w_version WHERE 1 = 0");
            return;
        } catch (DataAccessException absent) {
            LOG.info("Creating the triple store schema");
        }
        // The \A delimiter makes next() return the whole resource as one token; the multiline
        // regex then blanks every line that starts with two dashes.
        InputStream in = TripleStoreImpl.class.getResourceAsStream(DDL_RESOURCE);
        Scanner scanner = new Scanner(in, "UTF-8");
        String ddl = scanner.useDelimiter("\\A").next().replaceAll("(?m)^--.*$", "");
        scanner.close();
        // Splits only where a semicolon is followed by optional spaces or tabs and a line end or
        // the end of text, so a semicolon inside a line stays in its statement; for example
        // "CREATE TABLE a (x INT);\nCREATE INDEX i ON a(x);" yields two statements.
        for (String statement : ddl.split(";[ \\t]*(\\r?\\n|$)")) {
            // Skips pieces left blank by removed comment lines; executeDdl accepts objects that
            // already exist, so a creation that stopped part way can be run again.
            if (statement.trim().length() > 0) {
                _sqlAccess.executeDdl(statement.trim());
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <R, E extends Exception> R inTx(final Work<R, E> work) throws E {
        try {
            return (R) getFeature(TransactionProvider.class).doInTransaction(work::run);
        } catch (Exception e) {
            // E is erased, so this cast checks nothing; whatever the provider throws reaches the
            // caller unchanged.
            throw (E) e;
        }
    }

    /**
     * Reads the shared partition field at call time, so the id follows the most recent
     * setPartition.
     */
    private Integer partitionId() {
        return partitionId(_partition);
    }

    private Integer partitionId(CUri partition) {
        // The id of the partition's stored value is what the DAOs and SQL use as partition_id.
        return _toInternal.loadPartitionValue(partition).getId();
    }

    private Integer current(Integer partitionId) {
        // For a partition without versions the DAO returns an unsaved record numbered 0, so this
        // yields 0; coerceToInteger throws IllegalStateException for a number outside the int
        // range.
        return DaoUtils.coerceToInteger(_versionDao.getCurrentVersion(partitionId).getVersionNumber());
    }

    private Integer version(long version, Integer partitionId) {
        // Only the exact CURRENT_VERSION value is mapped; any other number passes through
        // coerceToInteger, so 3000000000 throws IllegalStateException while a small negative
        // number passes through as it is.
        return CURRENT_VERSION == version ? current(partitionId) : DaoUtils.coerceToInteger(version);
    }

    // Static store context

    /** Destroys the subsystem the store was built in, if any. */
    public synchronized void close() {
        // The field is cleared before destroy, so a second close does nothing even when destroy
        // has thrown.
        if (null != _subsystemBuilder) {
            SubsystemBuilder builder = _subsystemBuilder;
            _subsystemBuilder = null;
            builder.destroy();
        }
    }

    /** Deletes every statement of the current partition; its version records stay. */
    public void dropAllStatements() {
        // Removes rows of every version of the current partition, ended ones included; the
        // w_version rows stay, so the current version number does not change.
        inTx(() -> _sqlAccess.getTemplate().update("DELETE FROM w_statement WHERE partition_id = ?",
                new Object[] {partitionId()}));
    }

    /** {@inheritDoc} */
    public void setPartition(CUri partition) {
        // Not checked here; the URI is first resolved to an id by the next call that needs it.
        _partition = partition;
    }

    /** {@inheritDoc} */
    public void setPartition(String partition) {
        setPartition(CUri.create(partition));
    }

    /**
     * Sets the partition the store starts on.
     *
     * @param partition the partition URI
     */
    public void setDefaultPartition(String partition) {
        // Same as setPartition, under the property name used when the store is wired.
        setPartition(partition);
    }

    /** {@inheritDoc} */
    public void revertToVersion(final long version) {
        inTx(() -> {
            Integer partitionId = partitionId();
            Integer target = version(version, partitionId);
            // Version 0 has no record but is accepted as the state before any change; any other
            // version needs a record, so with records 1 to 5 a request for 7 throws
            // IllegalArgumentException before anything is written.
            if (0 != target && null == _versionDao.getVersionRecord(target, partitionId)) {
                throw new IllegalArgumentException("No version " + version + " to revert to");
            }
            // The DAO returns the number of the version it writes; this method does not pass it
            // on.
            return _statementDao.revertToVersion(target, partitionId);
        });
    }

    // Namespaces

    /** @return the namespaces that current base:ontology statements name, in order */
    public List<String> allKnownNamespaces() {
        return inTx(() -> {
            // Without a w_uri row for base:ontology no statement can use it as predicate, so the
            // query is skipped.
            UriBean ontology = _valueDao.loadUri(BaseOntology.Properties.ONTOLOGY_CURI);
            if (null == ontology) {
                return Collections.<String>emptyList();
            }
            // Picks objects that join to w_uri rows (obj_typ_cd 1) of base:ontology statements
            // that are still open (version_to is FOR_EVER) in the current partition; DISTINCT
            // merges subjects that name the same namespace.
            return (List<String>) _sqlAccess.getTemplate().queryForList(
                    "SELECT DISTINCT u.uri FROM w_statement s, w_uri u WHERE s.pred_id = ?"
                    + " AND s.obj_typ_cd = 1 AND s.obj_id = u.id AND s.partition_id = ? AND s.version_to = ?"
                    + " ORDER BY u.uri",
                    new Object[] {ontology.getId(), partitionId(), StatementBean.FOR_EVER}, String.class);
        });
    }

    /** As replaceNamespace(ns, contents): this store knows no registered namespaces. */
    public long replaceNamespace(String ns, boolean allowRegistered, InputStream contents) throws IOException {
        // allowRegistered has no effect here.
        return replaceNamespace(ns, contents, null);
    }

    /** {@inheritDoc} */
    public long replaceNamespace(String ns, InputStream contents) throws IOException {
        return replaceNamespace(ns, contents, null);
    }

    /**
     * Replaces the statements of the namespace by the Turtle contents, whose "" prefix becomes the
     * namespace, as a new schema revision. The version record takes submitter, ids and commit time
     * from the governing changes, which may be null.
     */
    public long replaceNamespace(final String ns, InputStream contents, TripleChanges governingChanges)
            throws IOException {
        Model model = ModelFactory.createDefaultModel();
        // The namespace is the base URI, so relative IRIs in the Turtle resolve against it; a
        // parse error is thrown here, before any transaction starts.
        model.read(contents, ns, "TURTLE");
        // Overrides any "" prefix the contents declared.
        model.setNsPrefix("", ns);
        final WrappedModel wrapped = new WrappedModel(model);
        final TripleChanges changes = new TripleChanges();
        // Only the metadata of the governing changes is copied; their inserts, deletes and
        // conditions are not carried over.
        if (null != governingChanges) {
            changes.setSubmitter(governingChanges.getSubmitter());
            changes.setSubmissionId(governingChanges.getSubmissionId());
            changes.setChangelistId(governingChanges.getChangelistId());
            changes.setCommitTime(governingChanges.getCommitTime());
        }
        changes.setSchemaNamespace(CUri.create(ns));
        // Marks the change as a schema revision of the namespace, which pollChanges later reports
        // through the version record's schema namespace.
        changes.setSchemaRevision(true);
        return inTx(() -> {
            Integer partitionId = partitionId();
            List<StatementBean> asserted = new ArrayList<StatementBean>(
                    _toInternal.createStatementBeans(wrapped, _partition));
            // Retracts everything the namespace holds at the current version and asserts the
            // parsed statements in the same change, so statements absent from the contents are no
            // longer active afterwards.
            List<StatementBean> retracted = namespaceStatements(ns, current(partitionId), partitionId);
            // Returns the version number the DAO wrote.
            return (long) _statementDao.applyChanges(
                    InternalChanges.wrap(asserted, retracted, changes, partitionId), _conditionEvaluator);
        });
    }

    private List<StatementBean> namespaceStatements(String ns, Integer version, Integer partitionId) {
        // A namespace without a w_uri row cannot be the object of any stored statement, so the DAO
        // query is skipped and the result is empty.
        UriBean namespace = _valueDao.loadUri(CUri.create(ns));
        return null == namespace ? Collections.<StatementBean>emptyList()
                : _statementDao.statementsInLogicalNamespace(namespace.getId(), version, partitionId);
    }

    /** Writes all statements of the version as Turtle, with the governance prefix as "" prefix. */
    public void backupAllNamespaces(final long version, final OutputStream out, final String governancePrefix)
            throws IOException {
        inTx(() -> {
            Integer partitionId = partitionId();
            // Statements of the whole partition at the resolved version go into one model, so the
            // output holds every namespace.
            writeTurtle(_statementDao.listStatements(
                    ListStatementPattern.forVersion(version(version, partitionId)), partitionId),
                    governancePrefix, out);
            return null;
        });
    }

    /** Writes the statements of the schema namespaces as Turtle, with the governance prefix as "" prefix. */
    public void backupSchemaNamespaces(final long version, final OutputStream out, final String governancePrefix)
            throws IOException {
        inTx(() -> {
            Integer partitionId = partitionId();
            writeTurtle(_statementDao.allActiveSchemaStatements(version(version, partitionId), partitionId),
                    governancePrefix, out);
            return null;
        });
    }

    /**
     * @return the statements asserted (inserts) and ended (deletes) by the schema revisions after
     *         the first up to the second
     */
    public TripleChanges getSchemaChanges(final Integer firstVersion, final Integer secondVersion) {
        return inTx(() -> {
            Integer partitionId = partitionId();
            Set<Integer> revisions = new HashSet<Integer>();
            for (VersionRecordBean record : _versionDao.getVersionRecords(1, current(partitionId), true, partitionId)) {
                // Bounds are schema revision numbers, lower excluded and upper included; with
                // records 4 (revision 1), 9 (revision 2) and 12 (revision 3), the call (1, 3)
                // keeps the version ids 9 and 12.
                if (record.getSchemaRevision() > firstVersion && record.getSchemaRevision() <= secondVersion) {
                    revisions.add(record.getId());
                }
            }
            List<Arc> inserts = new ArrayList<Arc>();
            List<Arc> deletes = new ArrayList<Arc>();
            for (StatementBean bean : _statementDao.allModifiedSchemaStatementsBetween(firstVersion, secondVersion,
                    partitionId)) {
                boolean born = revisions.contains(bean.getVersionFrom());
                boolean ended = revisions.contains(bean.getVersionTo());
                // A statement both started and ended inside the range, or neither, has no net
                // effect and is dropped; with the ids above, one from 9 to FOR_EVER is an insert,
                // one from 4 to 12 a delete, one from 9 to 12 dropped.
                if (born != ended) {
                    (born ? inserts : deletes).add(_toExternal.toArc(bean));
                }
            }
            TripleChanges changes = new TripleChanges();
            changes.setInserts(inserts);
            changes.setDeletes(deletes);
            return changes;
        });
    }

    /** {@inheritDoc} */
    public List<Arc> getActiveSchemaArcs(final long version) {
        return inTx(() -> {
            Integer partitionId = partitionId();
            // Version is resolved first, so CURRENT_VERSION means the newest version of the
            // current partition.
            return _toExternal.toArcs(_statementDao.allActiveSchemaStatements(version(version, partitionId),
                    partitionId));
        });
    }

    /** Writes the statements of the namespace as Turtle, with the namespace as "" prefix. */
    public void backupNamespace(final String namespace, final long version, final OutputStream out)
            throws IOException {
        inTx(() -> {
            Integer partitionId = partitionId();
            // The namespace itself becomes the "" prefix, so its terms are written in short form.
            writeTurtle(namespaceStatements(namespace, version(version, partitionId), partitionId), namespace, out);
            return null;
        });
    }

    private void writeTurtle(List<StatementBean> beans, String defaultNs, OutputStream out) {
        Model model = ModelFactory.createDefaultModel();
        if (null != defaultNs) {
            model.setNsPrefix("", defaultNs);
        }
        for (Arc arc : _toExternal.toArcs(beans)) {
            TypedLexicalValue object = arc.getObject();
            RDFNode node;
            // anyURI objects become resources so URIs come back as IRIs; other typed objects
            // become typed literals, and untyped ones plain literals whose empty language tag
            // means none.
            if (XSD_ANY_URI.equals(object.getType())) {
                node = model.createResource(object.getLexicalForm());
            } else if (null != object.getType()) {
                node = model.createTypedLiteral(object.getLexicalForm(), object.getType());
            } else {
                node = model.createLiteral(object.getLexicalForm(),
                        null == object.getLanguage() ? "" : object.getLanguage());
            }
            model.add(model.createResource(arc.getSubject().toString()),
                    model.createProperty(arc.getPredicate().toString()), node);
        }
        // A Jena model is a set of triples, so beans that convert to the same triple are written
        // once.
        model.write(out, "TURTLE");
    }

    /** {@inheritDoc} */
    public List<Statement> allStatementsForNamespace(final long version, final String ns) {
        return inTx(() -> {
            Integer partitionId = partitionId();
            return _toExternal.toStatements(namespaceStatements(ns, version(version, partitionId), partitionId));
        });
    }

    /** @return how many statements of the version belong to the namespace, as allStatementsForNamespace lists them */
    public Long countStatementsForNamespace(final long version, final String ns) {
        return inTx(() -> {
            Integer partitionId = partitionId();
            // Counts by loading every statement of the namespace, so it costs as much as
            // allStatementsForNamespace.
            return (long) namespaceStatements(ns, version(version, partitionId), partitionId).size();
        });
    }

    // Statement accessors

    /** {@inheritDoc} */
    public VersionInfo subjectIntroducedAt(final CUri subject) {
        // Null when the subject never appeared in the partition.
        return inTx(() -> _statementDao.subjectIntroducedAt(subject, partitionId()));
    }

    /** {@inheritDoc} */
    public List<Statement> allStatementsForSubject(long version, CUri subject) {
        return allStatementsForSubjects(version, Collections.singleton(subject));
    }

    /** {@inheritDoc} */
    public List<Statement> allStatementsForSubjects(long version, Collection<CUri> subjects) {
        return filteredStatementsForSubjects(version, subjects, null);
    }

    /** Returns the statements of the subjects with one of the predicates; null predicates means any. */
    public List<Statement> filteredStatementsForSubjects(final long version, final Collection<CUri> subjects,
            final Collection<CUri> predicates) {
        // Empty collections are answered without a transaction, since ListStatementPattern does
        // not accept them; a null predicate collection is not empty and means any predicate.
        if (subjects.isEmpty() || (null != predicates && predicates.isEmpty())) {
            return Collections.emptyList();
        }
        return inTx(() -> {
            Integer partitionId = partitionId();
            return statements(ListStatementPattern.forSubjectsAndPredicates(version(version, partitionId), subjects,
                    predicates), partitionId);
        });
    }

    /** {@inheritDoc} */
    public List<Statement> allStatementsForSubjectIncludingRemoved(final CUri subject) {
        // A null version selects statements of every version, so ended statements are included.
        return inTx(() -> statements(ListStatementPattern.forSubject(null, subject), partitionId()));
    }

    private List<Statement> statements(ListStatementPattern pattern, Integer partitionId) {
        return _toExternal.toStatements(_statementDao.listStatements(pattern, partitionId));
    }

    // Queries

    /** @return the rows of the query at the specification's version, each an array of TypedLexicalValue */
    public List<Object[]> allStatementsForQuery(SubsetSpecification spec) {
        List<Object[]> rows = new ArrayList<Object[]>();
        for (List<TypedLexicalValue> row : find(spec)) {
            // Each row list becomes an Object array in column order.
            rows.add(row.toArray());
        }
        return rows;
    }

    /** @return the rows of the query at the specification's version */
    public List<TypedLexicalValue[]> resultsForQuery(SubsetSpecification spec) {
        List<TypedLexicalValue[]> rows = new ArrayList<TypedLexicalValue[]>();
        for (List<TypedLexicalValue> row : find(spec)) {
            rows.add(row.toArray(new TypedLexicalValue[row.size()]));
        }
        return rows;
    }

    /** Runs the query in the specification's partition, or else the current one. */
    private List<List<TypedLexicalValue>> find(final SubsetSpecification spec) {
        // Works on a copy so the caller's specification keeps its partition unset; the version is
        // read from the original.
        final SubsetSpecification inPartition = new SubsetSpecification();
        inPartition.setRdqlQuery(spec.getRdqlQuery());
        inPartition.setParams(spec.getParams());
        inPartition.setTripleQuery(spec.getTripleQuery());
        inPartition.setPartition(null == spec.getPartition() ? _partition : spec.getPartition());
        // The version is resolved in the partition the query runs in, so CURRENT_VERSION means
        // that partition's newest version, not the current one's.
        return inTx(() -> _queryBridge.find(version(spec.getVersion(), partitionId(inPartition.getPartition())),
                inPartition));
    }

    /** Runs the query in the current partition; its arcs carry their own version bounds. */
    public TripleResultSet resultsForQuery(final TripleQuery queryModel) {
        // Passes the partition URI as it is; the bridge runs this query without the registered
        // transforms.
        return inTx(() -> _queryBridge.find(queryModel, _partition));
    }

    /** {@inheritDoc} */
    public void registerTransform(QueryTransform transformer) {
        // Runs outside any transaction; the transform applies to later specification queries, not
        // to resultsForQuery(TripleQuery).
        _queryBridge.registerTransform(transformer);
    }

    // Arc construction

    /** {@inheritDoc} */
    public Arc createArc(URI s, URI p, Object obj) {
        return createArc(CUri.create(s), CUri.create(p), obj);
    }

    /** {@inheritDoc} */
    public Arc createArc(CUri s, CUri p, Object obj) {
        return _toExternal.makeArc(s, p, obj);
    }

    // Bulk updates

    /** {@inheritDoc} */
    public long applyChanges(final TripleChanges governingChanges) {
        // The conversion commits in its own transaction before the apply starts, unless a caller's
        // transaction is active.
        final InternalChanges internal = toInternal(governingChanges);
        // The DAO returns the new version number, widened here to long.
        return inTx(() -> (long) _statementDao.applyChanges(internal, _conditionEvaluator));
    }

    /**
     * The values new to the store are stored in a transaction of their own (or the caller's), so
     * that a failed apply does not leave the value caches holding ids of rolled-back rows.
     */
    private InternalChanges toInternal(final TripleChanges changes) {
        // The converter builds beans for the partition as it stands at this moment, which the
        // later apply transaction uses even if setPartition runs in between.
        return inTx(() -> _toInternal.toInternalChanges(changes, _partition));
    }

    /** Applies the changes if the base version (or CURRENT_VERSION) is the current version. */
    public VersionInfo applyChanges(final TripleChanges govChanges, final long baseVersion) {
        final InternalChanges internal = toInternal(govChanges);
        return inTx(() -> {
            Integer partitionId = partitionId();
            Integer current = current(partitionId);
            // CURRENT_VERSION skips the check; otherwise with the store at 12 a base version of 11
            // throws VersionMismatchException before anything is written, and check and apply
            // share one transaction.
            if (CURRENT_VERSION != baseVersion && current.longValue() != baseVersion) {
                throw new VersionMismatchException("Changes were made against version " + baseVersion
                        + ", but the store is at version " + current);
            }
            // Returns the record of the version the apply wrote, not just its number.
            return _versionDao.getVersionRecord(_statementDao.applyChanges(internal, _conditionEvaluator),
                    partitionId);
        });
    }

    /**
     * Applies the changes in a transaction that is rolled back (nested in the caller's, if any),
     * after the values new to the store are stored.
     */
    public ApplyTripleChangesReport testChanges(final TripleChanges changeList) {
        final InternalChanges internal = toInternal(changeList);
        TransactionTemplate dryRun = new TransactionTemplate(_transactionManager);
        // Inside a real transaction the dry run nests, so its rollback goes back to a savepoint
        // and keeps the caller's work; otherwise the template starts a transaction of its own.
        if (TransactionSynchronizationManager.isActualTransactionActive()) {
            dryRun.setPropagationBehavior(TransactionDefinition.PROPAGATION_NESTED);
        }
        try {
            return (ApplyTripleChangesReport) dryRun.execute(status -> {
                // Marked before the apply, so the writes are undone even when the apply succeeds.
                status.setRollbackOnly();
                // The report starts at the current version and records the version the apply would
                // have written.
                ApplyTripleChangesReport report = ApplyTripleChangesReport.start(current(internal.getPartitionId()));
                report.setWriteVersion(_statementDao.applyChanges(internal, _conditionEvaluator));
                return report;
            });
        } catch (ApplyChangesFailure failure) {
            // A failed apply yields the report the failure carries instead of an exception.
            return failure.getReport();
        }
    }

    /** {@inheritDoc} */
    public TripleChanges listChanges(final long previousVersion, final long version) {
        return inTx(() -> {
            Integer partitionId = partitionId();
            Integer target = version(version, partitionId);
            // Requires 0 <= previousVersion <= target <= current; with the store at 10, (3,
            // CURRENT_VERSION) passes while (5, 3) and (0, 11) throw IndexOutOfBoundsException.
            if (previousVersion < 0 || previousVersion > target || target > current(partitionId)) {
                throw new IndexOutOfBoundsException("No changes from version " + previousVersion + " to " + version);
            }
            return changesBetween(DaoUtils.coerceToInteger(previousVersion), target, partitionId);
        });
    }

    private TripleChanges changesBetween(Integer base, Integer target, Integer partitionId) {
        TripleChanges changes = new TripleChanges();
        // The DAO sets are copied into lists for the converter, so arcs follow set iteration
        // order, which is not fixed.
        changes.setInserts(_toExternal.toArcs(
                new ArrayList<StatementBean>(_statementDao.listNetInserts(base, target, partitionId))));
        changes.setDeletes(_toExternal.toArcs(
                new ArrayList<StatementBean>(_statementDao.listNetDeletes(base, target, partitionId))));
        return changes;
    }

    /** Records one version a change, with the changes' metadata but without their statements. */
    public String integrateChanges(final TripleHistory incoming) {
        return inTx(() -> {
            Integer partitionId = partitionId();
            Integer last = current(partitionId);
            List<StatementBean> none = Collections.emptyList();
            for (TripleChanges changes : incoming.getChanges()) {
                // Empty statement lists mean each entry writes only a version record with its
                // metadata; null is passed for the condition evaluator.
                last = _statementDao.applyChanges(InternalChanges.wrap(none, none, changes, partitionId), null);
            }
            // The last version written, or the current one when the history is empty, as text.
            return String.valueOf(last);
        });
    }

    /**
     * @return the changes of each version after the given one, with the versions' metadata
     * @throws IllegalArgumentException when the version is neither 0 nor a version of the store
     */
    public TripleHistory pollChanges(final long fromVersion) {
        return inTx(() -> {
            Integer partitionId = partitionId();
            Integer current = current(partitionId);
            Integer from = DaoUtils.coerceToInteger(fromVersion);
            // Version 0 needs no record; any other start must exist and not exceed the current
            // version, so a negative start throws too.
            if (from > current || (0 != from && null == _versionDao.getVersionRecord(from, partitionId))) {
                throw new IllegalArgumentException("No version " + fromVersion + " to poll from");
            }
            List<TripleChanges> history = new ArrayList<TripleChanges>();
            for (VersionRecordBean record : _versionDao.getVersionRecords(from + 1, current, false, partitionId)) {
                // Each entry holds the net changes from the previous record (or the start) to this
                // one; from 3 with records 4 and 7 the entries cover 3 to 4 and 4 to 7.
                TripleChanges changes = changesBetween(from, record.getId(), partitionId);
                changes.setSubmitter(record.getSubmitter());
                changes.setSubmissionId(record.getSubmissionId());
                changes.setChangelistId(record.getChangeListId());
                changes.setCommitTime(record.getCommitTime());
                // A record that names a schema namespace is reported as a schema revision of it,
                // as replaceNamespace wrote it.
                if (null != record.getSchemaNamespace()) {
                    changes.setSchemaNamespace(CUri.create(record.getSchemaNamespace()));
                    changes.setSchemaRevision(true);
                }
                history.add(changes);
                from = record.getId();
            }
            // The current version read at the start goes into the history, so a caller can poll
            // from it next time.
            return new TripleHistory(history, current);
        });
    }

    // Versions

    /** {@inheritDoc} */
    public long getCurrentVersion() {
        // A partition without versions reports 0.
        return inTx(() -> (long) current(partitionId()));
    }

    /** {@inheritDoc} */
    public VersionInfo getCurrentVersionInfo() {
        return inTx(() -> _versionDao.getCurrentVersion(partitionId()));
    }

    /** {@inheritDoc} */
    public VersionInfo getVersionInfo(final long storeVersion) {
        return inTx(() -> {
            Integer partitionId = partitionId();
            // Null when the version has no record, for example 0.
            return _versionDao.getVersionRecord(version(storeVersion, partitionId), partitionId);
        });
    }

    /** Returns the versions of the range, both ends included; change ids are always included. */
    public List<? extends VersionInfo> getVersionInfo(final long fromVersion, final long toVersion,
            boolean includeChangeIdInfo) {
        return inTx(() -> {
            Integer partitionId = partitionId();
            // CURRENT_VERSION is accepted at either end.
            return _versionDao.getVersionRecords(version(fromVersion, partitionId), version(toVersion, partitionId),
                    false, partitionId);
        });
    }

    /** {@inheritDoc} */
    public VersionInfo findVersionForSubmission(final String submissionId) {
        return findVersion(VersionRecordBean::getSubmissionId, submissionId);
    }

    /** {@inheritDoc} */
    public VersionInfo findVersionForChangeList(final String changeListId) {
        return findVersion(VersionRecordBean::getChangeListId, changeListId);
    }

    /** @return the first version whose id (read by the function) is the given one, or null */
    private VersionInfo findVersion(final Function<VersionRecordBean, String> idOf, final String id) {
        return inTx(() -> {
            Integer partitionId = partitionId();
            // Scans records oldest first and returns the first match; the id must not be null,
            // since equals is called on it.
            for (VersionRecordBean record : _versionDao.getVersionRecords(1, current(partitionId), false, partitionId)) {
                if (id.equals(idOf.apply(record))) {
                    return record;
                }
            }
            return null;
        });
    }

    /** {@inheritDoc} */
    public VersionInfo findPreviousSchemaChange(final long version, final String ns) {
        return inTx(() -> {
            Integer partitionId = partitionId();
            List<VersionRecordBean> records = _versionDao.getVersionRecords(1, version(version, partitionId), true,
                    partitionId);
            // Walks records newest first, the given version included; a null namespace matches any
            // schema change.
            for (int i = records.size() - 1; i >= 0; i--) {
                if (null == ns || ns.equals(records.get(i).getSchemaNamespace())) {
                    return records.get(i);
                }
            }
            return null;
        });
    }

    /** {@inheritDoc} */
    public VersionInfo findNextSchemaChange(final long version, final String ns) {
        return inTx(() -> {
            Integer partitionId = partitionId();
            // Starts after the given version, so a schema change at that version is not returned;
            // with matches at 8 and 11 and version 8, the result is 11.
            for (VersionRecordBean record : _versionDao.getVersionRecords(version(version, partitionId) + 1,
                    current(partitionId), true, partitionId)) {
                if (null == ns || ns.equals(record.getSchemaNamespace())) {
                    return record;
                }
            }
            return null;
        });
    }

    // Partitions

    /** {@inheritDoc} */
    public void clonePartitionTo(final CUri partition) {
        inTx(() -> {
            // Source is the current partition, target is resolved from the URI; the current
            // partition stays the same afterwards.
            _statementDao.clonePartition(partitionId(), partitionId(partition));
            return null;
        });
    }

    // Features

    /** Registers (or replaces) a feature. @return true */
    public <T> boolean registerTripleStoreFeature(Class<T> featureType, T feature) {
        // Replacing TransactionProvider changes how inTx runs every public method from the next
        // call on.
        _features.put(featureType, feature);
        return true;
    }

    /** {@inheritDoc} */
    public <T> T getFeature(Class<T> featureType) {
        Object feature = _features.get(featureType);
        if (null == feature) {
            throw new FeatureUnsupportedException("No feature " + featureType.getName());
        }
        // The map is keyed by the class, so the cast holds for features registered through this
        // method.
        return featureType.cast(feature);
    }

    /** @return whether a JournalAccess feature is registered */
    public boolean isGoverned() {
        // Only whether the key is present; the feature itself is not used.
        return _features.containsKey(JournalAccess.class);
    }

    /** {@inheritDoc} */
    public synchronized void setSubsystemBuilder(SubsystemBuilder builder) {
        // Replaces the builder without destroying the previous one; close destroys only the last
        // one set.
        _subsystemBuilder = builder;
    }

    // Wiring

    public void setStatementDao(IStatementDao statementDao) {
        // The wiring setters are meant to run before initialize and before any other call; nothing
        // here checks that they did.
        _statementDao = statementDao;
    }

    public void setVersionDao(IVersionDao versionDao) {
        _versionDao = versionDao;
    }

    public void setValueDao(IValueDao valueDao) {
        _valueDao = valueDao;
    }

    public void setToInternal(ToInternal toInternal) {
        _toInternal = toInternal;
    }

    public void setToExternal(ToExternal toExternal) {
        _toExternal = toExternal;
    }

    public void setQueryBridge(IQueryBridge queryBridge) {
        _queryBridge = queryBridge;
    }

    public void setSqlAccess(ISqlAccess sqlAccess) {
        _sqlAccess = sqlAccess;
    }

    public void setTransactionManager(PlatformTransactionManager transactionManager) {
        _transactionManager = transactionManager;
    }

    /** @param createIndexes whether to create the schema when it is absent (default true) */
    public void setCreateIndexes(boolean createIndexes) {
        // Read only by initialize.
        _createIndexes = createIndexes;
    }
}
