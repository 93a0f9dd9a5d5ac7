package com.galvofen.wsf.triples.dao;

/**
 * A query run through {@link ISqlAccess}: its SQL, its parameters and how a row becomes a result.
 */
public interface SqlQuery {

    /**
     * @return the SQL text
     */
    String getSql();

    /**
     * @return the parameter values, empty when the SQL holds its values inline
     */
    Object[] getParams();

    /**
     * @param row the current row
     * @return the result for the row
     */
    Object transformRow(RowView row);

    /**
     * Read access to the current row.
     */
    interface RowView {

        /**
         * @param column zero-based column index
         * @return the column's value
         */
        Object getValue(int column);
    }
}
