package com.ibm.tyto.jdbc.dao;

import com.galvofen.wsf.triples.beans.StatementBean;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Retracts at a new version W: every row of the partition active at W that matches a statement
 * gets version_to W. The statements may be patterns: a null subject, predicate or object id
 * matches anything, so a statement with all three null retracts the whole partition. Statements
 * with the same null parts run as one batch.
 */
final class RetractMixedStatements {
    private final List<StatementBean> _retracted;
    private final Integer _newVersion;

    RetractMixedStatements(List<StatementBean> retracted, Integer newVersion) {
        _retracted = retracted;
        _newVersion = newVersion;
    }

    void perform(JdbcTemplate jdbcTemplate) {
        Map<String, List<StatementBean>> byShape = new LinkedHashMap<String, List<StatementBean>>();
        for (StatementBean stmt : _retracted) {
            String sql = "UPDATE w_statement SET version_to = ? WHERE partition_id = ?"
                    + (stmt.getSubjectId() == null ? "" : " AND subj_id = ?")
                    + (stmt.getPredicateId() == null ? "" : " AND pred_id = ?")
                    + (stmt.getObjectId() == null ? "" : " AND obj_id = ? AND obj_typ_cd = ?")
                    + " AND version_from <= ? AND version_to > ?";
            List<StatementBean> shape = byShape.get(sql);
            if (shape == null) {
                shape = new ArrayList<StatementBean>();
                byShape.put(sql, shape);
            }
            shape.add(stmt);
        }
        for (Map.Entry<String, List<StatementBean>> entry : byShape.entrySet()) {
            final List<StatementBean> shape = entry.getValue();
            jdbcTemplate.batchUpdate(entry.getKey(), new BatchPreparedStatementSetter() {
                public int getBatchSize() {
                    return shape.size();
                }

                public void setValues(PreparedStatement ps, int i) throws SQLException {
                    StatementBean stmt = shape.get(i);
                    int index = 1;
                    ps.setInt(index++, _newVersion);
                    ps.setInt(index++, stmt.getPartitionId());
                    for (Integer id : new Integer[] {stmt.getSubjectId(), stmt.getPredicateId(),
                            stmt.getObjectId(), stmt.getObjectId() == null ? null : stmt.getObjectType()}) {
                        if (id != null) {
                            ps.setInt(index++, id);
                        }
                    }
                    ps.setInt(index++, _newVersion);
                    ps.setInt(index, _newVersion);
                }
            });
        }
    }
}
