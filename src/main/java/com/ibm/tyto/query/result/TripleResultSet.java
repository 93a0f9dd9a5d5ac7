package com.ibm.tyto.query.result;

import com.ibm.ws.fabric.triples.mappers.StorageRdfToJava;
import com.galvofen.wsf.support.types.TypedLexicalValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The rows of a triple query, read through a cursor. Columns are numbered from 1, in the order of
 * the query's result nodes.
 */
public class TripleResultSet {
    private final List<List<TypedLexicalValue>> _rows;
    private int _cursor = -1;

    /**
     * @param rows the rows, kept in iteration order
     */
    public TripleResultSet(Collection<? extends List<TypedLexicalValue>> rows) {
        _rows = new ArrayList<List<TypedLexicalValue>>(rows);
    }

    /** @return the number of rows */
    public int size() {
        return _rows.size();
    }

    /**
     * Moves the cursor, which starts before the first row, to the next row.
     *
     * @return false when there is no further row
     */
    public boolean next() {
        if (_cursor < _rows.size()) {
            _cursor++;
        }
        return _cursor < _rows.size();
    }

    /**
     * Reads a column of the current row as the given type.
     *
     * @param column 1-based column number
     * @param type the Java type wanted
     * @return the converted value
     * @throws ClassCastException when the value cannot be converted to the type
     */
    public <T> T getAs(int column, Class<T> type) {
        return convert(current().get(column - 1), type);
    }

    /**
     * Reads a column of every row as the given type, leaving the cursor where it is.
     *
     * @param column 1-based column number
     * @param type the Java type wanted
     * @return the values, in row order
     * @throws ClassCastException when a value cannot be converted to the type
     */
    public <T> List<T> listAs(int column, Class<T> type) {
        List<T> values = new ArrayList<T>(_rows.size());
        for (List<TypedLexicalValue> row : _rows) {
            values.add(convert(row.get(column - 1), type));
        }
        return values;
    }

    /**
     * @param column 1-based column number
     * @return the lexical form of the column of the current row
     */
    public String getLexical(int column) {
        return current().get(column - 1).getLexicalForm();
    }

    private List<TypedLexicalValue> current() {
        return _rows.get(_cursor);
    }

    private static <T> T convert(TypedLexicalValue value, Class<T> type) {
        if (type.isInstance(value)) {
            return type.cast(value);
        }
        try {
            return type.cast(StorageRdfToJava.getInstance().convert(value, type));
        } catch (UnsupportedOperationException | IllegalArgumentException e) {
            throw new ClassCastException("Cannot convert " + value + " to " + type.getName());
        }
    }
}
