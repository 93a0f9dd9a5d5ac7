/*
 * Tests key generation and row mapping of DerbyAdapter on an in-memory Derby database, going
 * through an ObjectPersistenceStore. The constructor maps three bean classes to tables and
 * sequence tables and wires the adapter into the store. Each test then inserts beans through the
 * store and checks the rows and sequence values directly with SQL. The database in DS is shared by
 * every test of the class, so each test works on its own table and expects that table to start
 * empty.
 */
package com.ibm.tyto.jdbc.database;

import static org.junit.Assert.assertEquals;

import com.galvofen.wsf.triples.beans.NamespaceBean;
import com.galvofen.wsf.triples.beans.StatementBean;
import com.galvofen.wsf.triples.beans.UriBean;
import com.ibm.tyto.jdbc.beans.info.BeanPersistenceInfo;
import com.ibm.tyto.jdbc.beans.info.BeanPropertyColumnInfo;
import com.ibm.tyto.jdbc.util.ObjectPersistenceStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

public class DerbyAdapterTest {
    /**
     * Static, so the new instance JUnit makes for each test reuses one database, and rows written
     * by one test stay visible to the others.
     */
    private static final DataSource DS = TestDatabase.create("DerbyAdapterTest");
    private final JdbcTemplate jdbc = new JdbcTemplate(DS);
    private final ObjectPersistenceStore store = new ObjectPersistenceStore();

    /**
     * Runs before every test, so each test gets a fresh adapter and store over the same database.
     */
    public DerbyAdapterTest() {
        Map<String, BeanPersistenceInfo> infos = new HashMap<String, BeanPersistenceInfo>();
        infos.put(NamespaceBean.class.getName(), info(NamespaceBean.class, "w_namespace", "id:id", "namespace:namespace"));
        infos.put(UriBean.class.getName(), info(UriBean.class, "w_uri", "id:id", "uri:uri"));
        infos.put(StatementBean.class.getName(), info(StatementBean.class, "w_statement", "subjectId:subj_id",
                "predicateId:pred_id", "objectId:obj_id", "objectType:obj_typ_cd", "partitionId:partition_id",
                "versionFrom:version_from", "versionTo:version_to"));
        DerbyAdapter adapter = new DerbyAdapter();
        adapter.setDataSource(DS);
        adapter.setBeanInfoMap(infos);
        store.setDatabase(adapter);
    }

    /**
     * Builds the mapping for one bean from "field:column" pairs. A pair without a colon fails at
     * index 1, and only the field named id becomes the primary key. The sequence table name is
     * derived from the table name, so w_namespace draws its keys from seq_w_namespace_id, the
     * table queried below.
     */
    private static BeanPersistenceInfo info(Class<?> type, String table, String... fieldColumns) {
        List<BeanPropertyColumnInfo> columns = new ArrayList<BeanPropertyColumnInfo>();
        for (String fieldColumn : fieldColumns) {
            BeanPropertyColumnInfo column = new BeanPropertyColumnInfo();
            column.setFieldName(fieldColumn.split(":")[0]);
            column.setColumName(fieldColumn.split(":")[1]);
            column.setPrimaryKey("id".equals(column.getFieldName()));
            columns.add(column);
        }
        BeanPersistenceInfo info = new BeanPersistenceInfo();
        info.setBeanClass(type);
        info.setTableName(table);
        info.setSequenceName("seq_" + table + "_id");
        info.setBeanPropertyMappingInfo(columns);
        return info;
    }

    @Test
    public void keysAreReservedBlockWiseFromTheSequenceTable() {
        for (int i = 1; i <= 501; i++) {
            NamespaceBean ns = new NamespaceBean();
            ns.setNamespace("urn:ns" + i);
            store.insertObject(ns);
            // a block is 500 keys; the table then holds 502, where the next block starts
            assertEquals(i <= 500 ? i : 502, ns.getId().intValue());
        }
        // The second reservation moved the stored value on by 501 again, from 502 to 1003, the
        // same step as from the first key, 1, to 502.
        assertEquals(1003, jdbc.queryForInt("SELECT id FROM seq_w_namespace_id"));
        assertEquals(501, store.getAll(NamespaceBean.class).size());
        assertEquals("urn:ns501", jdbc.queryForObject("SELECT namespace FROM w_namespace WHERE id = 502", String.class));
    }

    @Test
    public void statementRowsTakeTheirIdFromTheStatementSequence() {
        StatementBean statement = new StatementBean();
        statement.setSubjectId(1);
        statement.setPredicateId(2);
        statement.setObjectId(3);
        statement.setObjectType(1);
        statement.setPartitionId(4);
        statement.setVersionFromAndTo(1, StatementBean.FOR_EVER);
        store.insertObject(statement);
        // Only this test writes w_statement, so the first reserved key, 1, becomes the row's id.
        assertEquals(1, jdbc.queryForInt("SELECT id FROM w_statement WHERE subj_id = 1"));
        // The bean read back through the store is expected to equal the one inserted, with all its
        // mapped fields.
        assertEquals(statement, store.getAll(StatementBean.class).get(0));
    }

    @Test
    public void aBlockReservedInARolledBackTransactionIsNotGivenOutAgain() {
        // The insert runs in a transaction marked rollback-only, so its row must vanish. The
        // sequence table still reads 502, so the block reserved during that transaction stays used
        // up and is not rolled back with it.
        new TransactionTemplate(new DataSourceTransactionManager(DS)).execute(new TransactionCallbackWithoutResult() {
            protected void doInTransactionWithoutResult(TransactionStatus status) {
                UriBean uri = new UriBean();
                uri.setUri("urn:rolled-back");
                store.insertObject(uri);
                status.setRollbackOnly();
            }
        });
        assertEquals(0, jdbc.queryForInt("SELECT COUNT(*) FROM w_uri"));
        assertEquals(502, jdbc.queryForInt("SELECT id FROM seq_w_uri_id"));
    }
}
