/*
 * Stores and queries versioned subject–predicate–object rows in the w_statement table, where each
 * row belongs to a partition and counts as active at version v when version_from <= v and
 * version_to > v. Writes go through applyChanges, which writes a new version record first and
 * then, in order, evaluates preconditions, retracts rows, asserts rows and evaluates
 * postconditions, all stamped with the new version id. revertToVersion records its own version and
 * then rewrites the rows and version records after the target version, while clonePartition makes
 * a target partition's rows and version table follow a source partition. The version, value and
 * namespace DAOs are injected through setters and must be set before the methods that call them
 * run. A lazily cached predicate id is shared by the schema and namespace queries.
 */
package com.ibm.tyto.jdbc.dao;

import com.ibm.tyto.jdbc.g11n.TriplestoreJdbcGlobalization;
import com.ibm.tyto.jdbc.query.QueryVariants;
import com.ibm.websphere.repository.base.BaseOntology;
import com.ibm.ws.fabric.support.g11n.MLMessage;
import com.ibm.ws.fabric.support.g11n.Translations;
import com.galvofen.framework.triples.ApplyChangesFailure;
import com.galvofen.framework.triples.changes.TripleChanges;
import com.galvofen.wsf.support.spring.dbversion.DatabaseTypeEnum;
import com.galvofen.wsf.support.spring.dbversion.DbUtils;
import com.galvofen.wsf.support.uri.CUri;
import com.galvofen.wsf.triples.assertions.TripleCondition;
import com.galvofen.wsf.triples.beans.NamespaceBean;
import com.galvofen.wsf.triples.beans.StatementBean;
import com.galvofen.wsf.triples.beans.UriBean;
import com.galvofen.wsf.triples.beans.VersionRecordBean;
import com.galvofen.wsf.triples.changes.ApplyTripleChangesReport;
import com.galvofen.wsf.triples.condition.IConditionEvaluator;
import com.galvofen.wsf.triples.condition.NullConditionEvaluator;
import com.galvofen.wsf.triples.condition.internal.InternalAssertionFailure;
import com.galvofen.wsf.triples.dao.DaoUtils;
import com.galvofen.wsf.triples.dao.INamespaceDao;
import com.galvofen.wsf.triples.dao.IStatementDao;
import com.galvofen.wsf.triples.dao.IValueDao;
import com.galvofen.wsf.triples.dao.IVersionDao;
import com.galvofen.wsf.triples.dao.InternalChanges;
import com.galvofen.wsf.triples.dao.ListStatementPattern;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

public class StatementDao extends BaseDAO implements IStatementDao {

    /**
     * Supplies the translated message that ensureCompleteArc puts into its exception.
     */
    private static final Translations TLNS = TriplestoreJdbcGlobalization.getTranslations();

    /**
     * One shared instance that applyChangesUnconditionally passes instead of a caller's evaluator;
     * because it is non-null, executeConditions still walks every condition list with it.
     */
    private static final NullConditionEvaluator NULL_CONDITION_EVALUATOR = new NullConditionEvaluator();

    /**
     * Only getBaseOntologyPredicate uses this DAO, to resolve the ontology predicate URI to its
     * id.
     */
    private IValueDao _valueDao;
    /**
     * Reads the current version and writes the new version record that every write and revert
     * starts from; it also lists and edits version records during reverts.
     */
    private IVersionDao _versionDao;
    /**
     * Only called when a schema revision names a namespace, to get or create its NamespaceBean.
     */
    private INamespaceDao _namespaceDao;

    /**
     * The pattern's SQL fragment carries its own placeholders, so the partition id is appended to
     * the parameter list last to match the trailing "partition_id = ?".
     */
    public List<StatementBean> listStatements(ListStatementPattern pattern, Integer partitionId) {
        QueryVariants queryVars = StatementUtil.toStatementSql(pattern);
        String sql = "SELECT * FROM w_statement WHERE " + queryVars.getSqlQuery() + " AND partition_id = ?";
        queryVars.addParam(partitionId);
        return query(sql, queryVars.getParams());
    }

    /**
     * Cached id of the ontology predicate, filled lazily by getBaseOntologyPredicate and dropped
     * when the transaction that read it does not commit.
     */
    private int baseOntologyPredicate = -1;

    // Find the subjects of all statements having a BaseOntology.Properties.ONTOLOGY_CURI predicate
    // and the sought namespace as object, and return all statements belonging to those subjects.
    public List<StatementBean> statementsInLogicalNamespace(Integer nsId, Integer version, Integer partitionId) {
        // The self-join uses row p to pick subjects linked to the namespace by the ontology
        // predicate, and row s to return every row of those subjects. Both rows must be in the
        // partition and active at the version: with version 5, a row with from 3 and to 7 matches,
        // but one with to 5 does not.
        String sql = ""
            + "SELECT s.* FROM w_statement s, w_statement p "
            + "WHERE (s.subj_id = p.subj_id)   "
            + "AND (p.pred_id = ?)   "
            + "AND (p.obj_id = ?) AND (p.obj_typ_cd = 1)   "
            + "AND (p.partition_id = ?)  "
            + "AND (p.version_from <= ?) AND (p.version_to > ?)   "
            + "AND (s.partition_id = ?)  "
            + "AND (s.version_from <= ?) AND (s.version_to > ?)"
        ;

        // Arguments follow the placeholders in order: predicate id, namespace id, then partition
        // and the version twice for p, then the same three for s.
        return query(sql, getBaseOntologyPredicate(), nsId,
                partitionId,
                version, version,
                partitionId,
                version, version);

    }

    /**
     * Counts rows with a non-null subj_id; the int from queryForInt is widened to Long.
     */
    public Long countStatements(ListStatementPattern pattern, Integer partitionId) {
        QueryVariants queryVars = StatementUtil.toStatementSql(pattern);
        String sql = "SELECT count(subj_id) FROM w_statement "
                + " WHERE " + queryVars.getSqlQuery()
                + " AND partition_id = ? ";
        queryVars.addParam(partitionId);
        return Long.valueOf(getJdbcTemplate().queryForInt(sql, queryVars.getParams()));
    }

    /**
     * Matches only rows whose validity starts exactly at atVersion, whether or not they were
     * retracted later, so a row added at 4 and retracted at 6 is still listed for version 4.
     */
    public List<StatementBean> listInsertedStatements(Integer atVersion, Integer partitionId) {
        String sql = "SELECT * FROM w_statement "
                + "WHERE version_from = ? "
                + " AND partition_id = ? ";
        return query(sql, atVersion, partitionId);
    }

    /**
     * Takes the earliest version_from over every row of the subject, retracted ones included, and
     * looks that version up. Spring's queryForInt reads a NULL minimum, which happens when the
     * subject has no rows, as 0.
     */
    public VersionRecordBean subjectIntroducedAt(CUri statement, Integer partitionId) {
        ListStatementPattern pattern = ListStatementPattern.forSubject(null, statement);
        QueryVariants queryVars = StatementUtil.toStatementSql(pattern);
        String sql = "SELECT MIN(version_from) FROM w_statement WHERE " + queryVars.getSqlQuery()
                + " AND partition_id = ?";
        queryVars.addParam(partitionId);
        int introducedAt = getJdbcTemplate().queryForInt(sql, queryVars.getParams());
        return _versionDao.getVersionRecord(introducedAt, partitionId);
    }

    /**
     * All row-returning reads funnel through here so the SQL and its parameters are logged at
     * debug level before the rows are mapped to StatementBean.
     */
    private List<StatementBean> query(String sql, Object... args) {
        if (logger.isDebugEnabled()) {
            logger.debug(sql + " with parameters " + asList(args));
        }
        return getJdbcTemplate().query(sql, args, getRowMapper());
    }

    /**
     * Asks the base class for a fresh StatementBean mapper on each call rather than keeping one.
     */
    @Override
    protected RowMapper getRowMapper() {
        return super.constructRowMapper(StatementBean.class);
    }

    /**
     * Same write path as applyChanges, with the shared evaluator in place of a caller's.
     */
    public Integer applyChangesUnconditionally(InternalChanges changes) {
        return applyChanges(changes, NULL_CONDITION_EVALUATOR);
    }

    /**
     * The new version record is written before any condition or row change, so rows written here
     * all carry its id. On a precondition failure ApplyChangesFailure is thrown before any row is
     * touched; on a postcondition failure it is thrown after the retractions and assertions have
     * already run. Returns the id of the new version.
     */
    public Integer applyChanges(InternalChanges changes, IConditionEvaluator conditionEvaluator)
            throws ApplyChangesFailure {

        if (logger.isDebugEnabled()) {
            logger.debug("Beginning applyChanges()");
        }

        VersionRecordBean current = _versionDao.getCurrentVersion(changes.getPartitionId());
        Integer atVersion = DaoUtils.coerceToInteger(current.getVersionNumber());
        if (logger.isDebugEnabled()) {
            logger.debug("Got current version " + atVersion);
        }
        // The report starts from the version read; the version written is added once it is known.
        ApplyTripleChangesReport report = ApplyTripleChangesReport.start(atVersion);

        // start actual processing

        Integer newVersion = incrementVersionForChanges(current, changes);
        if (logger.isDebugEnabled()) {
            logger.debug("Incremented version to " + newVersion);
        }
        report.setWriteVersion(newVersion);

        if (logger.isDebugEnabled()) {
            logger.debug("Begin execute preconditions = " + changes.getRequiredPreconditions().size());
        }
        // Preconditions are evaluated against the new version id even though no row carries it
        // yet, so they can only see existing rows.
        executeConditions(conditionEvaluator, newVersion, changes.getRequiredPreconditions(), report, false);
        if (logger.isDebugEnabled()) {
            logger.debug("Begin retract statements = " + changes.getRetractedStatements().size());
        }
        // Retractions run before assertions, so a row asserted in the same change set is handled
        // by the revive step after any retraction of it.
        retractStatementsAtVersion(changes.getRetractedStatements(), newVersion);
        if (logger.isDebugEnabled()) {
            logger.debug("Begin assert statements = " + changes.getAssertedStatements().size());
        }
        assertStatementsAtVersion(changes.getAssertedStatements(), newVersion);
        if (logger.isDebugEnabled()) {
            logger.debug("Begin execute postconditions = " + changes.getRequiredPostconditions().size());
        }
        // Postconditions run last so they see the retractions and assertions stamped with
        // newVersion; the same report is reused, so precondition flags would also count here.
        executeConditions(conditionEvaluator, newVersion, changes.getRequiredPostconditions(), report, false);
        if (logger.isDebugEnabled()) {
            logger.debug("Succeeded; returning newVersion = " + newVersion);
        }
        return newVersion;
    }


    /**
     * Every condition is evaluated before deciding, so the report gathers all failures rather than
     * only the first. A condition named "triple.assertion.forceFailure" is not sent to the
     * evaluator; it only sets the forced-failure flag. Each InternalAssertionFailure is recorded
     * with the condition's cause and the exception's contexts, and the loop continues.
     */
    private void executeConditions(IConditionEvaluator conditionEvaluator,
                                   Integer writeVersion,
                                   List tripleConditions,
                                   ApplyTripleChangesReport report,
                                   boolean forceContinue) {
        if (null == conditionEvaluator) {
            return; // no evaluator, no evaluation.
        }

        Iterator i = tripleConditions.iterator();
        while (i.hasNext()) {
            final TripleCondition condition = (TripleCondition) i.next();
            if ("triple.assertion.forceFailure".equals(condition.getAssertionName())) {
                report.setForcedFailure(true);
            } else {
                try {
                    conditionEvaluator.execute(condition, writeVersion);
                } catch (InternalAssertionFailure e) {
                    report.setFailure(true);
                    report.addFailedAssertionCause(condition.getCause(), e.getContexts());
                }
            }
        }

        // With forceContinue false, which both callers pass, a forced failure or any recorded
        // failure ends in ApplyChangesFailure carrying the full report.
        if (!forceContinue && (report.isForcedFailure() || report.isFailure())) {
            throw new ApplyChangesFailure(report);
        }
    }

    /**
     * Rows active at baseVersion whose end falls at or before targetVersion, meaning present at
     * base and gone by target. With base 5 and target 8, a row from 2 to 7 is listed; a row from 2
     * to 9 is not, since it is still active at 8.
     */
    public Set<StatementBean> listNetDeletes(Integer baseVersion, Integer targetVersion,
                                             Integer partitionId) {
        String sql = "SELECT * FROM w_statement "
            + "         WHERE version_from <= ? AND version_to > ? "
            + "           AND version_to <= ? AND partition_id = ? ";
        List<StatementBean> rs = query(sql, baseVersion, baseVersion, targetVersion, partitionId);
        return DaoUtils.coerceToSet(rs);
    }

    /**
     * Rows started after baseVersion, no later than targetVersion, and still active at
     * targetVersion. With base 5 and target 8, a row from 6 to FOR_EVER is listed; a row from 6 to
     * 8 is not, since version_to must exceed 8.
     */
    public Set<StatementBean> listNetInserts(Integer baseVersion, Integer targetVersion,
                                             Integer partitionId) {

        String sql = "SELECT * FROM w_statement "
            + "        WHERE version_from > ? AND version_from <= ? "
            + "          AND version_to > ? AND partition_id = ? ";
        List<StatementBean> rs = query(sql, baseVersion, targetVersion, targetVersion, partitionId);
        return DaoUtils.coerceToSet(rs);
    }

    /**
     * The revert is recorded as a new version with no row changes, so its id is known before the
     * rows are rewritten. Rows started after the target are deleted and rows ended after it are
     * reopened, which makes the target version's rows active again. Finally the schema namespaces
     * of the versions between the target and the new one are detached.
     */
    public Integer revertToVersion(final Integer version, final Integer partitionId) {

        final VersionRecordBean current = _versionDao.getCurrentVersion(partitionId);
        VersionRecordBean revertTo = _versionDao.getVersionRecord(version, partitionId);
        // The blank record carries schema revision 0, so the schema comparison in
        // createChangesRepresentingRevert works when reverting to before the first version.
        if (null == revertTo) { // version 0, before the partition's first version
            revertTo = new VersionRecordBean();
            revertTo.setSchemaRevision(0);
        }

        InternalChanges changes = createChangesRepresentingRevert(current, revertTo, partitionId);
        Integer newVersion = incrementVersionForChanges(current, changes);
        Integer sinceVersion = DaoUtils.coerceToInteger(revertTo.getVersionNumber());
        // The new revert version starts no rows, so deleting rows with version_from above
        // sinceVersion cannot remove anything it wrote.
        deleteInsertedStatementsSince(sinceVersion, partitionId);
        activateEndVersionedStatementsSince(sinceVersion, partitionId);
        unAssociateNamespacesFromVersionsBetween(sinceVersion, newVersion, partitionId);
        return newVersion;
    }

    public List<StatementBean> allActiveSchemaStatements(final int version, final Integer partitionId) {

        // All statements active at the given version whose subject is connected by the
        // ontology predicate to one of the schema namespaces recorded in the version table.
        String sql = "SELECT s.* FROM w_statement s, w_statement p, "
            + "(select u.id "
            + " from    "
            + " w_uri u,   "
            + " w_namespace ns,   "
            + " (select distinct schema_ns_id "
            + "     from w_version) v "
            + "    where "
            + "    u.namespace_id=v.schema_ns_id and "
            + "    u.uri=ns.namespace ) "
            + "uri "
            + "WHERE s.subj_id = p.subj_id and p.pred_id = ? and p.obj_id = uri.id and p.obj_typ_cd = 1 "
            + "and p.partition_id = ? and p.version_from <= ? and p.version_to > ? "
            + "and s.partition_id = ? and s.version_from <= ? and s.version_to > ?";

        // Arguments follow the placeholders: predicate id, then partition and version twice for p,
        // then partition and version twice for s.
        return query(sql, getBaseOntologyPredicate(), partitionId, version, version, partitionId, version, version);
    }

    /**
     * Selects the partition's versions that carry a schema namespace and have a schema revision in
     * the half-open range (revisionFrom, revisionTo], and returns rows that started or ended at
     * any of them. With 2 and 4, versions at revisions 3 and 4 count. A row that starts at one
     * such version and ends at another joins twice and is returned twice.
     */
    public List<StatementBean> allModifiedSchemaStatementsBetween(final int revisionFrom, final int revisionTo,
                                                                  final Integer partitionId) {
        String sql = "SELECT s.* FROM w_statement s, "
                + "(SELECT id FROM w_version WHERE schema_ns_id IS NOT NULL and schema_rev > ? and schema_rev <= ? and partition_id = ?)"
                + " v"
                + " WHERE (s.version_from = v.id or "
                + " s.version_to = v.id) and "
                + " s.partition_id = ?";

        return query(sql, revisionFrom, revisionTo, partitionId, partitionId);
    }

    /**
     * Every row in the partition ending after sinceVersion gets end FOR_EVER again. With since 4,
     * a row ending at 6 is reopened, while one ending at 4 stays retracted because it was already
     * inactive at 4.
     */
    private void activateEndVersionedStatementsSince(Integer sinceVersion, Integer partition) {
        if (logger.isDebugEnabled()) {
            logger.debug("Re-activating statements end-versioned since " + sinceVersion);
        }
        String sql = "UPDATE w_statement SET version_to = ?  WHERE version_to > ? and partition_id = ?";
        Object[] args = {StatementBean.FOR_EVER, sinceVersion, partition};
        getJdbcTemplate().update(sql, args);
    }

    /**
     * Used both by revert and by clone; rows started at sinceVersion or earlier are kept.
     */
    private void deleteInsertedStatementsSince(Integer sinceVersion, Integer partition) {
        String sql = ""
            + "DELETE FROM w_statement "
            + "WHERE version_from > ? "
            + "and partition_id = ?";
        update(sql, sinceVersion, partition);
    }

    /**
     * The bounds exclude the revert target itself and the revert's own new version record. With
     * since 4 and new version 9, the records for versions 5 to 8 are read.
     */
    private void unAssociateNamespacesFromVersionsBetween(Integer sinceVersion,
                                                          Integer newVersion,
                                                          Integer partitionId) {
        Integer fromVersion = sinceVersion + 1;
        Integer toVersion = newVersion - 1;
        // get all version records with more recent version, which have a schema namespace ID.
        List<VersionRecordBean> beans = _versionDao.getVersionRecords(fromVersion, toVersion, true, partitionId);

        // remove these namespaces from the version-records.
        for (VersionRecordBean vrb : beans) {
            _versionDao.removeSchemaNamespace(vrb, partitionId);
        }
    }

    /**
     * Both lists are empty, so the version written for a revert asserts and retracts nothing
     * through applyChanges' path. The force flag is set only when the current schema revision is
     * above the target's: current 3 and target 1 give true, equal revisions give false.
     */
    private InternalChanges createChangesRepresentingRevert(VersionRecordBean current,
                                                            VersionRecordBean revertTo,
                                                            Integer partitionId) {
        TripleChanges tChanges = new TripleChanges();
        tChanges.setSubmitter("system_revert");
        List<StatementBean> empty = Collections.emptyList();
        InternalChanges changes = InternalChanges.wrap(empty, empty, tChanges, partitionId);
        // force a schema-revision bump if the revert goes back past a schema revision.
        changes.setForceSchemaRevision(current.getSchemaRevision() > revertTo.getSchemaRevision());
        return changes;
    }

    // work methods

    public void assertStatementsAtVersion(List<StatementBean> asserted, Integer newVersion) {

        // The asserted beans themselves are changed by this method: rows that are inserted get
        // their version range set on the caller's objects.
        if (logger.isDebugEnabled()) {
            logger.debug("Asserting statements at version " + newVersion);
        }

        // All arcs are checked before any write, so one incomplete arc throws before anything is
        // revived or inserted.
        for (StatementBean arc : asserted) {
            ensureCompleteArc(arc);
        }

        // phase one: re-activate retracted statements
        ReviveOrIndicateExistence revive = new ReviveOrIndicateExistence(asserted, newVersion);
        // The result holds one entry per asserted bean by index; only entries still at 0 are
        // inserted in phase two, the rest having been handled by the revive step.
        int[] done = revive.perform(getJdbcTemplate());

        // phase two: insert new statements with bulk sql
        InsertStatements bulkInsert = InsertStatements.getInstance(getJdbcTemplate());
        // A null bulk inserter means no bulk path is available, and each remaining row is inserted
        // through the persistence store one at a time instead.
        if (bulkInsert != null) {
            bulkInsert.setFromVersion(newVersion);
            for (int i = 0; i < asserted.size(); i++) {
                if (done[i] == 0) {
                    StatementBean arc = asserted.get(i);
                    // New rows start at newVersion and stay open with end FOR_EVER until a later
                    // retraction.
                    arc.setVersionFromAndTo(newVersion, StatementBean.FOR_EVER);
                    bulkInsert.add(arc);
                }
            }
            // The bulk insert is sent once, after all rows to insert have been added.
            bulkInsert.perform();
        }
        // ... or persistence store local inserts
        else {
            for (int i = 0; i < asserted.size(); i++) {
                if (done[i] == 0) {
                    StatementBean arc = asserted.get(i);
                    arc.setVersionFromAndTo(newVersion, StatementBean.FOR_EVER);
                    getPersistenceStore().insertObject(arc);
                }
            }
        }
    }


    /**
     * A null or empty list returns before any SQL runs.
     */
    protected void retractStatementsAtVersion(List<StatementBean> retracted, Integer newVersion) {
        if (logger.isDebugEnabled()) {
            logger.debug("Retracting statements at version " + newVersion);
        }
        if (null == retracted || retracted.isEmpty()) {
            return;
        }
        RetractMixedStatements retracts = new RetractMixedStatements(retracted, newVersion);
        retracts.perform(getJdbcTemplate());
        return;
    }

    /**
     * Throws IllegalStateException with a translated message that includes the offending arc.
     */
    private void ensureCompleteArc(StatementBean arc) {
        if (!arc.isCompleteArc()) {
            MLMessage mlMsg = TLNS.getMLMessage("jdbc.dao.arc-incomplete-error");
            mlMsg.addArgument(arc);
            throw new IllegalStateException(mlMsg.toString());
        }
    }

    /**
     * The id returned by the version DAO is the version number that later becomes version_from or
     * version_to on rows.
     */
    private Integer incrementVersionForChanges(VersionRecordBean current, InternalChanges changes) {
        // record new version
        VersionRecordBean newVersion = createNewVersionForChanges(current, changes);

        if (logger.isDebugEnabled()) {
            logger.debug("Begin write new version; current is " + current.getVersionNumber());
        }

        // returns a version with filled exact ID.
        return _versionDao.writeVersionRecord(newVersion, changes.getPartitionId()).getId();
    }

    /**
     * A missing submitter is recorded as "unknown", and the commit time, when present, is kept as
     * a java.sql.Date. A schema revision increments the revision, so current 3 gives 4, and
     * attaches the registered namespace. Otherwise the revision is copied unchanged and the
     * namespace is cleared.
     */
    private VersionRecordBean createNewVersionForChanges(VersionRecordBean current,
                                                         InternalChanges changes) {
        VersionRecordBean newVersion = new VersionRecordBean();
        // set record data
        newVersion.setSubmitter(toDefaultIfNull(changes.getSubmitter(), "unknown"));
        newVersion.setSubmissionId(changes.getSubmissionId());
        newVersion.setChangeListId(changes.getChangelistId());
        newVersion.setChangeTime(toSqlDateOrNull(changes.getCommitTime()));
        // schema stuff
        if (changes.isSchemaRevision()) {
            // the schema namespace is registered only for schema revisions
            NamespaceBean namespace = registerNamespace(changes.getSchemaNamespace());
            newVersion.setSchemaRevision(current.getSchemaRevision() + 1);
            newVersion.setSchemaNs(namespace);
        } else {
            newVersion.setSchemaRevision(current.getSchemaRevision());
            newVersion.setSchemaNs(null);
        }
        return newVersion;
    }

    /**
     * A null namespace is passed through without calling the namespace DAO, so a schema revision
     * can carry no namespace.
     */
    private NamespaceBean registerNamespace(CUri schemaNamespace) {
        return schemaNamespace == null ? null : _namespaceDao.registerNamespace(schemaNamespace);
    }

    private String toDefaultIfNull(String possibleValue, String defaultValue) {
        return (null != possibleValue) ? possibleValue : defaultValue;
    }

    /**
     * Converts through the millisecond value; null stays null.
     */
    private Date toSqlDateOrNull(java.util.Date date) {
        return (null == date) ? null : new Date(date.getTime());
    }

    public void setValueDao(IValueDao valueDao) {
        this._valueDao = valueDao;
    }

    public void setVersionDao(IVersionDao versionDao) {
        this._versionDao = versionDao;
    }

    public void setNamespaceDao(INamespaceDao namespaceDao) {
        this._namespaceDao = namespaceDao;
    }


    /**
     * Clone source partition to target partition, such that target terminates at the same
     * version number and transaction time as source.
     */
    public void clonePartition(int source, int target) {
        // Cloning a partition onto itself is a no-op.
        if (source == target) {
            return;
        }
        // The steps run in this order: target rows newer than the match point are removed first,
        // then the shared rows' end versions are aligned, so the copy of newer source rows cannot
        // duplicate them. Last, the whole version table is replaced from the source.
        int vMRM = mostRecentMatchingVersion(source, target);
        deleteInsertedStatementsSince(vMRM, target);
        coerceVersionMatchInTarget(vMRM, source, target); // if needed
        cloneInsertedStatementsSince(vMRM, source, target);
        cloneVersionTable(source, target);
    }

    /**
     * Finds target rows that match a source row on subject, predicate, object, object type and
     * start version, are active in the target at vMRM, and end at a different version, then copies
     * the source end onto them. Example: both rows start at 3 and vMRM is 5; the source row ends
     * at 9 and the target row is still open, so the target row gets end 9.
     */
    private void coerceVersionMatchInTarget(int vMRM,
                                            int source,
                                            int target) {

        // set new versions to target, if needed
        String forUpdate =
            " SELECT t.id, s.version_to FROM w_statement s, w_statement t "
            + "        WHERE s.subj_id = t.subj_id "
            + "            AND s.pred_id = t.pred_id "
            + "           AND s.obj_id = t.obj_id "
            + "           AND s.obj_typ_cd = t.obj_typ_cd "
            + "           AND s.version_from = t.version_from "
            + "           AND s.partition_id = ? "
            + "          AND t.partition_id = ? "
            + "          AND t.version_from <= ? "
            + "          AND t.version_to > ? "
            + "          AND s.version_to != t.version_to ";

        // Order matches the placeholders: source partition, target partition, then vMRM twice for
        // the target's active-at check.
        Object[] params = new Object[]{source, target, vMRM, vMRM};
        List idsForUpdate = getJdbcTemplate().query(forUpdate, params, new PairBuilder());

        if (idsForUpdate.isEmpty()) {
            return;
        }
        String[] batch = new String[idsForUpdate.size()];
        int pointer = 0;
        for (Pair p: (List<Pair>) idsForUpdate) {
            // Each pair becomes a literal UPDATE, and all of them go to the database in one batch.
            batch[pointer] = "UPDATE w_statement  SET version_to = " + p.versionTo + " WHERE id = " + p.id;
            pointer++;
        }
        getJdbcTemplate().batchUpdate(batch);
    }

    /**
     * Carries a target row id and the end version it should take from the source.
     */
    private class Pair {
        int id;
        int versionTo;
    }

    /**
     * Column 1 of the query is the target row id and column 2 is the source row's version_to.
     */
    private class PairBuilder implements RowMapper {
        public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
            Pair p = new Pair();
            p.id = rs.getInt(1);
            p.versionTo = rs.getInt(2);
            return p;
        }
    }

    /**
     * Starts from the highest version id present in both partitions with the same change_time.
     * Spring's queryForInt reads a NULL maximum, when no version matches, as 0.
     */
    private int mostRecentMatchingVersion(int source, int target) {
        String latestMatch =
              "SELECT max(s.id) "
            + "  FROM w_version s, w_version t "
            + "WHERE s.partition_id = ? "
            + "   AND t.partition_id = ? "
            + "   AND s.id = t.id "
            + "   AND s.change_time = t.change_time";

        int naiveMatch = getJdbcTemplate().queryForInt(latestMatch, array(source, target));

        // Statements can start and end in the same version, so a matching version may
        // have no statement referencing it. Such empty versions of either partition
        // lower the match, so that statements in between are not cloned.

        String emptyVersion =
         "SELECT (v.id) FROM w_version v "
        +  "  WHERE v.partition_id = ? "
        +    "    AND v.id NOT IN ( "
        +    "     SELECT s.version_from "
        +    "     FROM w_statement s WHERE s.partition_id = ?) "
        +    "   AND v.id NOT IN (   "
        +    "   SELECT s.version_to "
        +    "     FROM w_statement s WHERE s.partition_id = ?)";

        // The query is repeated once per partition, so its parameters are the source three times,
        // then the target three times.
        String bothPartitions = emptyVersion + " UNION " + emptyVersion;

        int safeMatch = naiveMatch;

        List<Integer> reverts = getJdbcTemplate().queryForList
            (bothPartitions, array(
            source, source, source,
            target, target, target),
            Integer.class);

        // Only lowers the match: with a naive match of 10 and an empty version 7 in either
        // partition the result is 7, while an empty version 12 leaves it at 10.
        for (int revert: reverts) {
            safeMatch = Math.min(safeMatch, revert);
        }

        return safeMatch;
    }

    /**
     * Target version rows are deleted, then the source rows are copied with their ids kept and the
     * partition set to target, so both partitions end with the same version numbers and change
     * times.
     */
    private void cloneVersionTable(int source, int target) {
        update("DELETE FROM w_version WHERE partition_id = ?", target);
        String copy =
            " INSERT INTO w_version (username, change_time, cl_gid, cl_lid, " +
            "                      schema_ns_id, schema_rev, " +
            "                      id, partition_id) " +
            "    SELECT username, change_time, cl_gid, cl_lid, " +
            "           schema_ns_id, schema_rev, id, " + target + " FROM w_version where partition_id = ? ";
        update(copy, source);
    }

    /**
     * The insert strategy follows the detected database: sequences supply an explicit id,
     * auto-increment leaves the id to the database, and otherwise rows are read and inserted one
     * by one.
     */
    private void cloneInsertedStatementsSince(int vMRM,
                                              Integer sourcePartition,
                                              Integer targetPartition) {
        DatabaseTypeEnum dbType = DbUtils.detectDatabaseType(getJdbcTemplate());
        if (dbType.supportsSequences()) {
            copyRecentStatementsUsingSequences(vMRM, sourcePartition, targetPartition, dbType);
        } else if (dbType.supportsAutoIncrement()) {
            copyRecentStatementsUsingAutoIncrement(vMRM, sourcePartition, targetPartition);
        } else {
            copyRecentStatementsUsingPersistenceStore(vMRM, sourcePartition, targetPartition);
        }
    }

    /**
     * The id column is left out so the database assigns it, and the target partition is written
     * into the select list as a literal.
     */
    private void copyRecentStatementsUsingAutoIncrement(int vMRM, Integer sourcePartition, Integer targetPartition) {
        String update =
            new StringBuilder()
            .append(" INSERT INTO w_statement (version_from, version_to,   ")
            .append(" subj_id, pred_id, obj_id, obj_typ_cd, partition_id) ")
            .append(" SELECT version_from, version_to, ")
            .append("        subj_id, pred_id, obj_id, obj_typ_cd, ").append(targetPartition)
            .append("   FROM w_statement ")
            .append("  WHERE partition_id = ? ")
            .append("    AND version_from > ? ")
            .toString();

        update(update, sourcePartition, vMRM);
    }

    private void copyRecentStatementsUsingSequences(int vMRM, int sourcePartition, int targetPartition, DatabaseTypeEnum dbType) {
        // The database-specific next-value expression for the statement sequence becomes the first
        // select column, so each copied row gets a new id.
        String id = dbType.getNextValueOf("seq_w_statement_id") + ", ";
        String update =
            new StringBuilder()
            .append(" INSERT INTO w_statement (id, version_from, version_to,   ")
            .append(" subj_id, pred_id, obj_id, obj_typ_cd, partition_id) ")
            .append(" SELECT ").append(id)
            .append("version_from, version_to, ")
            .append("        subj_id, pred_id, obj_id, obj_typ_cd, ").append(targetPartition)
            .append("   FROM w_statement ")
            .append("  WHERE partition_id = ? ")
            .append("    AND version_from > ? ")
            .toString();

        update(update, sourcePartition, vMRM);
    }

    /**
     * Each source bean is re-pointed at the target partition and inserted as is, one row at a
     * time.
     */
    private void copyRecentStatementsUsingPersistenceStore(int vMRM, Integer sourcePartition, Integer targetPartition) {
        List<StatementBean> statements = query
            ("select * from w_statement where partition_id = ? and version_from > ?",
                    sourcePartition, vMRM);
        for (StatementBean stmt: statements) {
            stmt.setPartitionId(targetPartition);
            getPersistenceStore().insertObject(stmt);
        }
    }


    /**
     * Execute an update
     */
    private void update(String sql, Object... params) {
        getJdbcTemplate().update(sql,params);
    }

    /**
     * A value of -1 means not loaded; when the URI is not found it stays -1 and the lookup is
     * repeated on the next call. When transaction synchronization is active, a callback clears the
     * cached id if that transaction ends without committing. Without active synchronization, the
     * id is kept for the life of this object.
     */
    private int getBaseOntologyPredicate() {
        if (baseOntologyPredicate == -1) {
            UriBean bean = _valueDao.loadUri(BaseOntology.Properties.ONTOLOGY_CURI);

            if (null != bean) {
                baseOntologyPredicate = bean.getId();
                if (TransactionSynchronizationManager.isSynchronizationActive()) {
                    TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
                        public void afterCompletion(int status) {
                            if (STATUS_COMMITTED != status) {
                                baseOntologyPredicate = -1;
                            }
                        }
                    });
                }
            }
        }
        return baseOntologyPredicate;
    }


    /**
     * Returns the varargs array itself, giving the parameter arrays for the JdbcTemplate calls in
     * the clone code.
     */
    private static <T> T[] array(T... elements) {
        return elements;
    }

}
