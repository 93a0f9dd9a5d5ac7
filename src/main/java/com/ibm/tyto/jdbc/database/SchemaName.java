package com.ibm.tyto.jdbc.database;

/**
 * Qualifies the store's tables with the database schema named by the system property
 * "tyto.schema". Without that property SQL is left as it is.
 */
public class SchemaName {

    private final String schema = System.getProperty("tyto.schema");

    /**
     * Puts the schema before every store table (w_... and seq_...) named in the SQL.
     *
     * @param sql the statement
     * @return the statement with qualified table names
     */
    public String prepend(String sql) {
        if (schema == null || schema.length() == 0) {
            return sql;
        }
        return sql.replaceAll("(?i)(?<![\\w.])(w_|seq_)", schema + ".$1");
    }
}
