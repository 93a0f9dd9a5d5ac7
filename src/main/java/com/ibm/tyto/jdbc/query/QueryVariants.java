package com.ibm.tyto.jdbc.query;

import java.util.ArrayList;
import java.util.List;

/**
 * SQL text together with the values of its parameters, in placeholder order.
 */
public class QueryVariants {

    private final String sqlQuery;

    private final List params;

    /**
     * @param sqlQuery the SQL text
     * @param values the values of its placeholders so far
     */
    public QueryVariants(String sqlQuery, List values) {
        this.sqlQuery = sqlQuery;
        this.params = new ArrayList(values);
    }

    /**
     * @return the SQL text
     */
    public String getSqlQuery() {
        return sqlQuery;
    }

    /**
     * Appends the value of the next placeholder.
     *
     * @param value the value
     */
    public void addParam(Object value) {
        params.add(value);
    }

    /**
     * @return the parameter values in placeholder order
     */
    public Object[] getParams() {
        return params.toArray();
    }
}
