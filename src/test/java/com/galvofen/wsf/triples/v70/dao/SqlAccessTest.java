/*
 * Tests SqlAccess through a JdbcTemplate subclass that records each query's SQL and then its
 * arguments before running it on a named test database. This lets the tests see how SqlAccess
 * rewrites the SQL it is given.
 */
package com.galvofen.wsf.triples.v70.dao;

import static org.junit.Assert.assertEquals;

import com.galvofen.wsf.triples.dao.SqlQuery;
import com.ibm.tyto.jdbc.database.TestDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;

public class SqlAccessTest {
    private static final DataSource DS = TestDatabase.create("SqlAccessTest");
    /**
     * Holds the SQL string followed by its arguments, in call order; JUnit builds a new instance
     * per test, so the list starts empty each time.
     */
    private final List<Object> sent = new ArrayList<Object>();
    private final SqlAccess access = new SqlAccess();

    public SqlAccessTest() {
        // Only this three-argument query overload is recorded.
        access.setJdbcTemplate(new JdbcTemplate(DS) {
            @Override
            public Object query(String sql, Object[] args, ResultSetExtractor rse) {
                sent.add(sql);
                sent.addAll(Arrays.asList(args));
                return super.query(sql, args, rse);
            }
        });
    }

    @Test
    public void integerLiteralsBecomeParameters() {
        List rows = access.executeQuery(new SqlQuery() {
            public String getSql() {
                return "SELECT MajorVersion FROM SchemaVersionInfo WHERE MajorVersion IN (6,7) AND MinorVersion=0";
            }

            public Object[] getParams() {
                return new Object[0];
            }

            public Object transformRow(RowView row) {
                return row.getValue(0);
            }
        });
        // Of the versions 6 and 7 asked for, the test expects only a row with 7.
        assertEquals(Arrays.asList(7), rows);
        // Each integer literal, 6, 7 and then 0, is replaced by '?' and sent as a parameter in the
        // order it appears.
        assertEquals(Arrays.<Object>asList("SELECT MajorVersion FROM SchemaVersionInfo WHERE MajorVersion IN (?,?) AND MinorVersion=?",
                6, 7, 0), sent);
    }

    @Test
    public void ddlForAnExistingTableIsIgnored() {
        // Because w_uri already exists, the CREATE does not throw; COUNT(uri) works only because
        // the existing table with its uri column is kept.
        access.executeDdl("CREATE TABLE w_uri (id INTEGER)");
        assertEquals(0, access.getTemplate().queryForInt("SELECT COUNT(uri) FROM w_uri"));
    }
}
