package com.ibm.tyto.jdbc.query;

import java.util.Iterator;
import java.util.List;

/**
 * Builds parameterized SQL statements.
 */
public final class SQLGenerator {

    private SQLGenerator() {
    }

    /**
     * Builds "INSERT INTO table (c1, ..., cn) VALUES (?, ..., ?)" with one placeholder per column.
     *
     * @param table the table
     * @param columns the column names
     * @return the statement
     */
    public static String insert(String table, List columns) {
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (Iterator i = columns.iterator(); i.hasNext();) {
            names.append(i.next());
            marks.append('?');
            if (i.hasNext()) {
                names.append(", ");
                marks.append(", ");
            }
        }
        return "INSERT INTO " + table + " (" + names + ") VALUES (" + marks + ")";
    }
}
