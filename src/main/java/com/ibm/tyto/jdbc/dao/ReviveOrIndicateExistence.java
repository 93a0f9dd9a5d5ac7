package com.ibm.tyto.jdbc.dao;

import com.galvofen.wsf.triples.beans.StatementBean;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * First phase of asserting complete statements at a new version W: a statement that is active
 * (version_to FOR_EVER) is left as it is, and one retracted at W earlier in the same change gets
 * version_to FOR_EVER back, so its history shows no gap. Statements that ended before W are not
 * touched; they are inserted again as new rows.
 */
final class ReviveOrIndicateExistence implements BatchPreparedStatementSetter {
    private static final String REVIVE_SQL =
            "UPDATE w_statement SET version_to = ? "
            + "WHERE subj_id = ? AND pred_id = ? AND obj_id = ? AND obj_typ_cd = ? "
            + "AND partition_id = ? AND version_to >= ?";

    private final List<StatementBean> _asserted;
    private final Integer _newVersion;

    ReviveOrIndicateExistence(List<StatementBean> asserted, Integer newVersion) {
        _asserted = asserted;
        _newVersion = newVersion;
    }

    /**
     * @return per asserted statement (same index) the number of rows found; 0 means the statement
     *         still has to be inserted. A repeated statement counts as found after its first
     *         occurrence, so it is inserted once.
     */
    int[] perform(JdbcTemplate jdbcTemplate) {
        int[] done = jdbcTemplate.batchUpdate(REVIVE_SQL, this);
        Set<StatementBean> seen = new HashSet<StatementBean>();
        for (int i = 0; i < _asserted.size(); i++) {
            if (!seen.add(_asserted.get(i)) && done[i] == 0) {
                done[i] = 1;
            }
        }
        return done;
    }

    public int getBatchSize() {
        return _asserted.size();
    }

    public void setValues(PreparedStatement ps, int i) throws SQLException {
        StatementBean stmt = _asserted.get(i);
        ps.setInt(1, StatementBean.FOR_EVER);
        ps.setInt(2, stmt.getSubjectId());
        ps.setInt(3, stmt.getPredicateId());
        ps.setInt(4, stmt.getObjectId());
        ps.setInt(5, stmt.getObjectType());
        ps.setInt(6, stmt.getPartitionId());
        ps.setInt(7, _newVersion);
    }
}
