/*
 * Bulk-inserts StatementBean rows into w_statement through a single JDBC batch. getInstance
 * detects the database type and picks the subclass, preferring auto-increment ids over sequences
 * and returning null when neither is supported. Callers set the starting version, add beans, then
 * call perform; the object acts as its own batch setter, binding the seven columns of each queued
 * bean in order. The two subclasses differ only in the insert text and whether the id column comes
 * from a sequence.
 */
package com.ibm.tyto.jdbc.dao;

import com.galvofen.wsf.support.spring.dbversion.DatabaseTypeEnum;
import com.galvofen.wsf.support.spring.dbversion.DbUtils;
import com.galvofen.wsf.triples.beans.StatementBean;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;

abstract class InsertStatements implements BatchPreparedStatementSetter {
	private static final Logger LOG = Logger.getLogger(InsertStatements.class.getName());
    private final ArrayList<StatementBean> _inserts = new ArrayList<StatementBean>();
    private final JdbcTemplate _jdbcTemplate;
    /**
     * -1 marks "not set"; perform refuses to run until a non-negative version is given, and zero
     * is accepted.
     */
    private int _newVersion = -1;

    static InsertStatements getInstance(JdbcTemplate jdbcTemplate) {
        DatabaseTypeEnum dbType = DbUtils.detectDatabaseType(jdbcTemplate);
        // Auto-increment wins when a database reports both capabilities.
        if (dbType.supportsAutoIncrement()) {
            return new AutoIncrementInsert(jdbcTemplate);
        } else if (dbType.supportsSequences()) {
            return new SequenceInsert(jdbcTemplate, dbType);
        }

        return null;
    }

    /**
     * Private, so only the nested subclasses can extend this class.
     */
    private InsertStatements(JdbcTemplate jdbcTemplate) {
        _jdbcTemplate = jdbcTemplate;
    }

    final void setFromVersion(int fromVersion) {
        _newVersion = fromVersion;
    }

    final void add(StatementBean statement) {
        _inserts.add(statement);
    }

    /**
     * The queued list is not cleared, so a second call inserts the same rows again.
     */
    final void perform() {
        if (_newVersion < 0) {
            throw new IllegalStateException("Must set fromVersion property before calling perform().");
        }
        if (LOG.isLoggable(Level.FINER)) {
        	LOG.finer("Bulk inserting " + _inserts.size() + " statements using " + getClass().getSimpleName());
        }
        _jdbcTemplate.batchUpdate(getParameterizedInsert(), this);
    }

    abstract String getParameterizedInsert();

    public int getBatchSize() {
        return _inserts.size();
    }

    /**
     * Index i counts from zero over the queued beans in the order they were added; the version is
     * the same for every row.
     */
    public void setValues(PreparedStatement ps, int i) throws SQLException {
        StatementBean stmt = _inserts.get(i);
        ps.setInt(1, stmt.getSubjectId());
        ps.setInt(2, stmt.getPredicateId());
        ps.setInt(3, stmt.getObjectType());
        ps.setInt(4, stmt.getObjectId());
        ps.setInt(5, stmt.getPartitionId());
        ps.setInt(6, _newVersion);
        // Each new row is open-ended, ending at the FOR_EVER version.
        ps.setInt(7, StatementBean.FOR_EVER);
    }

    private static class AutoIncrementInsert extends InsertStatements {
        private static final String INSERT_SQL =
                "INSERT INTO w_statement " +
                "(subj_id, pred_id, obj_typ_cd, obj_id, partition_id, version_from, version_to) " +
                "VALUES (?,?,?,?,?,?,?)";

        AutoIncrementInsert(JdbcTemplate jdbcTemplate) {
            super(jdbcTemplate);
        }

        @Override
        String getParameterizedInsert() {
            return INSERT_SQL;
        }
    }

    private static class SequenceInsert extends InsertStatements {
        // Insert statements generated per database type, reused across instances
        private static final EnumMap<DatabaseTypeEnum,String> INSERT_SQL =
                new EnumMap<DatabaseTypeEnum,String>(DatabaseTypeEnum.class);

        /**
         * Resolved once in the constructor from the per-type cache.
         */
        private final String _insertSql;

        SequenceInsert(JdbcTemplate jdbcTemplate, DatabaseTypeEnum dbType) {
            super(jdbcTemplate);
            String sql = INSERT_SQL.get(dbType);
            if (sql == null) {
                // The first instance for a database type builds the text and stores it in the
                // shared map; later instances for that type reuse it.
                sql = generateParameterized(dbType.getNextValueOf("seq_w_statement_id"));
                INSERT_SQL.put(dbType, sql);
            }
            _insertSql = sql;
        }

        private static String generateParameterized(String nextExpression) {
            // The id value is an inline sequence expression rather than a placeholder, so there
            // are still seven parameters and setValues binds positions 1 to 7 the same way as for
            // the auto-increment insert.
            return "INSERT INTO w_statement " +
                    "(id, subj_id, pred_id, obj_typ_cd, obj_id, partition_id, version_from, version_to) " +
                    "VALUES (" + nextExpression + ",?,?,?,?,?,?,?)";
        }

        @Override
        String getParameterizedInsert() {
            return _insertSql;
        }
    }
}
