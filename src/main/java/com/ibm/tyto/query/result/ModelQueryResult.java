package com.ibm.tyto.query.result;

/**
 * Query results read as model objects. Wraps a {@link TripleResultSet} and shares its cursor.
 */
public abstract class ModelQueryResult {
    private final TripleResultSet _results;

    protected ModelQueryResult(TripleResultSet results) {
        _results = results;
    }

    /** @return the wrapped rows */
    public TripleResultSet asTripleResults() {
        return _results;
    }

    /**
     * Reads a column of the current row as a model object.
     *
     * @param columnIndex 1-based column number
     * @param type the type wanted
     * @return the object
     */
    public abstract Object asThing(int columnIndex, Class type);

    /**
     * @see TripleResultSet#getLexical(int)
     */
    public String getLexical(int column) {
        return _results.getLexical(column);
    }

    /**
     * @see TripleResultSet#getAs(int, Class)
     */
    public <T> T getAs(int column, Class<T> type) {
        return _results.getAs(column, type);
    }
}
