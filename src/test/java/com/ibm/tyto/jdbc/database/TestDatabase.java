/*
 * Creates an in-memory Derby database and runs the DDL resource derby-schema.ddl on it, one
 * statement at a time.
 */
package com.ibm.tyto.jdbc.database;

import java.io.InputStream;
import java.util.Scanner;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/** In-memory Derby databases holding the store's schema, for tests. */
public final class TestDatabase {

    private TestDatabase() {
    }

    /** @return a data source on a new in-memory database with the DDL run */
    public static DataSource create(String name) {
        DriverManagerDataSource ds = new DriverManagerDataSource();
        ds.setDriverClassName("org.apache.derby.jdbc.EmbeddedDriver");
        ds.setUrl("jdbc:derby:memory:" + name + ";create=true");
        JdbcTemplate template = new JdbcTemplate(ds);
        // A relative name, so the DDL is looked up next to this class, in its package.
        InputStream ddl = TestDatabase.class.getResourceAsStream("derby-schema.ddl");
        StringBuilder statement = new StringBuilder();
        // Lines are joined with spaces until one ends in a semicolon, which is cut off before the
        // statement is executed. Whole-line "--" comments are skipped, and any text after the last
        // semicolon is never run.
        for (Scanner lines = new Scanner(ddl, "UTF-8"); lines.hasNextLine();) {
            String line = lines.nextLine().trim();
            if (line.startsWith("--")) {
                continue;
            }
            statement.append(line).append(' ');
            if (line.endsWith(";")) {
                template.execute(statement.substring(0, statement.lastIndexOf(";")));
                statement.setLength(0);
            }
        }
        return ds;
    }
}
