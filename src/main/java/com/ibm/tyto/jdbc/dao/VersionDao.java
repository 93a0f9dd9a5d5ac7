/*
 * Reads and writes per-partition version records in w_version. The current version is the row with
 * the highest id, or a version-0 bean when the partition has none. Writing takes MAX(id) + 1 as
 * the new id, stamps the time when it is missing, inserts the row, and then copies the id and time
 * back onto the caller's record. Every read goes through the shared SELECT and the row mapper,
 * which attaches a schema namespace only when the row has one.
 */
package com.ibm.tyto.jdbc.dao;

import com.galvofen.wsf.triples.beans.NamespaceBean;
import com.galvofen.wsf.triples.beans.VersionRecordBean;
import com.galvofen.wsf.triples.dao.IVersionDao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;

/**
 * Version records kept in table w_version, with their own SQL. Version numbers count up within
 * each partition; a record without a change time is stamped with the time it is written.
 */
public class VersionDao extends BaseDAO implements IVersionDao {
    /**
     * The outer join keeps versions with no schema namespace. The trailing partition_id
     * placeholder makes partitionId the first parameter of every query built from this.
     */
    private static final String SELECT =
            "SELECT v.id, v.username, v.change_time, v.cl_gid, v.cl_lid, v.schema_rev, v.schema_ns_id, n.namespace "
            + "FROM w_version v LEFT OUTER JOIN w_namespace n ON v.schema_ns_id = n.id WHERE v.partition_id = ?";

    /** {@inheritDoc} */
    public VersionRecordBean getCurrentVersion(Integer partitionId) {
        // partitionId is bound twice: once for the outer SELECT and once for the MAX subquery.
        VersionRecordBean current = (VersionRecordBean) loadOneOrNone(
                SELECT + " AND v.id = (SELECT MAX(id) FROM w_version WHERE partition_id = ?)",
                new Object[] {partitionId, partitionId});
        // An empty partition reports version 0 with schema revision 0, and it is not written to
        // the table.
        if (current == null) {
            current = new VersionRecordBean();
            current.setId(0);
            current.setSchemaRevision(0);
        }
        return current;
    }

    /** {@inheritDoc} */
    public VersionRecordBean getVersionRecord(Integer version, Integer partitionId) {
        return (VersionRecordBean) loadOneOrNone(SELECT + " AND v.id = ?", new Object[] {partitionId, version});
    }

    /** {@inheritDoc} */
    public VersionRecordBean writeVersionRecord(VersionRecordBean record, Integer partitionId) {
        // Spring's queryForInt gives 0 when MAX is NULL, so a partition's first record gets id 1;
        // with ids 1 to 4 stored, the next is 5.
        int id = getJdbcTemplate().queryForInt("SELECT MAX(id) FROM w_version WHERE partition_id = ?", new Object[] {partitionId}) + 1;
        // The same millisecond value goes into the row and back onto the record, so both agree.
        long time = record.getChangeTime() == null ? System.currentTimeMillis() : record.getChangeTime().getTime();
        NamespaceBean schemaNs = record.getSchemaNs();
        getJdbcTemplate().update(
                "INSERT INTO w_version (id, partition_id, username, change_time, cl_gid, cl_lid, schema_ns_id, schema_rev) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[] {id, partitionId, record.getSubmitter(), new Timestamp(time), record.getChangeListId(),
                        record.getSubmissionId(), schemaNs == null ? null : schemaNs.getId(), record.getSchemaRevision()},
                new int[] {Types.INTEGER, Types.INTEGER, Types.VARCHAR, Types.TIMESTAMP, Types.VARCHAR,
                        Types.VARCHAR, Types.INTEGER, Types.INTEGER});
        record.setId(id);
        record.setChangeTime(new Timestamp(time));
        return record;
    }

    /** {@inheritDoc} */
    public List<VersionRecordBean> getVersionRecords(Integer from, Integer to, boolean onlyWithSchemaNs,
                                                     Integer partitionId) {
        // Both bounds are inclusive, and rows come back in ascending version order.
        String sql = SELECT + " AND v.id >= ? AND v.id <= ?"
                + (onlyWithSchemaNs ? " AND v.schema_ns_id IS NOT NULL" : "") + " ORDER BY v.id";
        return (List<VersionRecordBean>) queryForList(sql, new Object[] {partitionId, from, to});
    }

    /** {@inheritDoc} */
    public void removeSchemaNamespace(VersionRecordBean record, Integer partitionId) {
        getJdbcTemplate().update("UPDATE w_version SET schema_ns_id = NULL WHERE id = ? AND partition_id = ?",
                new Object[] {record.getId(), partitionId});
        record.setSchemaNs(null);
    }

    @Override
    protected RowMapper getRowMapper() {
        return new RowMapper() {
            public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
                VersionRecordBean record = new VersionRecordBean();
                record.setId(rs.getInt("id"));
                record.setSubmitter(rs.getString("username"));
                record.setChangeTime(rs.getTimestamp("change_time"));
                record.setChangeListId(rs.getString("cl_gid"));
                record.setSubmissionId(rs.getString("cl_lid"));
                record.setSchemaRevision(rs.getInt("schema_rev"));
                // getInt returns 0 for SQL NULL, so wasNull is the only way to tell that no schema
                // namespace is set.
                rs.getInt("schema_ns_id");
                if (!rs.wasNull()) {
                    NamespaceBean namespace = new NamespaceBean();
                    namespace.setId(rs.getInt("schema_ns_id"));
                    namespace.setNamespace(rs.getString("namespace"));
                    record.setSchemaNs(namespace);
                }
                return record;
            }
        };
    }
}
