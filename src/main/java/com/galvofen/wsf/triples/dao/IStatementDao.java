package com.galvofen.wsf.triples.dao;

import com.galvofen.framework.triples.ApplyChangesFailure;
import com.galvofen.wsf.support.uri.CUri;
import com.galvofen.wsf.triples.beans.StatementBean;
import com.galvofen.wsf.triples.beans.VersionRecordBean;
import com.galvofen.wsf.triples.condition.IConditionEvaluator;

import java.util.List;
import java.util.Set;

/**
 * Versioned access to the stored statements of a partition. A statement is active at version v
 * when version_from &lt;= v &lt; version_to.
 */
public interface IStatementDao {

    /** @return the statements matching the pattern (at its version, if it has one) */
    List<StatementBean> listStatements(ListStatementPattern pattern, Integer partitionId);

    /** @return the statements, active at the version, of subjects whose base:ontology is the namespace (a w_uri id) */
    List<StatementBean> statementsInLogicalNamespace(Integer nsId, Integer version, Integer partitionId);

    /** @return how many statements match the pattern */
    Long countStatements(ListStatementPattern pattern, Integer partitionId);

    /** @return the statements asserted at exactly this version */
    List<StatementBean> listInsertedStatements(Integer atVersion, Integer partitionId);

    /** @return the record of the version the subject first appeared in, or null */
    VersionRecordBean subjectIntroducedAt(CUri subject, Integer partitionId);

    /** Applies changes, failing on a forced failure only. @return the new version */
    Integer applyChangesUnconditionally(InternalChanges changes);

    /** Applies changes, checking their conditions with the evaluator. @return the new version */
    Integer applyChanges(InternalChanges changes, IConditionEvaluator conditionEvaluator) throws ApplyChangesFailure;

    /** @return the statements active at the base version and ended by the target version */
    Set<StatementBean> listNetDeletes(Integer baseVersion, Integer targetVersion, Integer partitionId);

    /** @return the statements asserted after the base version and active at the target version */
    Set<StatementBean> listNetInserts(Integer baseVersion, Integer targetVersion, Integer partitionId);

    /** Makes the state of a version current again, as a new version. @return the new version */
    Integer revertToVersion(Integer version, Integer partitionId);

    /** @return the statements, active at the version, of subjects in schema namespaces */
    List<StatementBean> allActiveSchemaStatements(int version, Integer partitionId);

    /** @return the statements asserted or ended by the schema revisions after revisionFrom up to revisionTo */
    List<StatementBean> allModifiedSchemaStatementsBetween(int revisionFrom, int revisionTo, Integer partitionId);

    /** Asserts complete statements at a version. */
    void assertStatementsAtVersion(List<StatementBean> asserted, Integer newVersion);

    /** Makes the target partition a copy of the source partition, history included. */
    void clonePartition(int source, int target);
}
