package com.ibm.tyto.query.model;

/**
 * Restricts a node, or an arc's version column, with a greater bound, a less bound and a
 * not-equals value. Each operator string carries its own surrounding spaces.
 */
public class RangeConstraint implements NodeConstraint {

    /** Sets the greater bound to "&gt; value". */
    public static final Operator GREATER_THAN = new Operator(" > ", 0);

    static final Operator LESS_OR_EQUAL = new Operator(" <= ", 1);

    private static final int NOT_EQUALS = 2;

    private final String _typeUri;
    private final String[] _operators = new String[3];
    private final Object[] _values = new Object[3];

    /** A range on no particular type, as used for version bounds. */
    public RangeConstraint() {
        this(null);
    }

    /**
     * @param typeUri xsd type URI of the bound values
     */
    public RangeConstraint(String typeUri) {
        _typeUri = typeUri;
    }

    public boolean isGreaterSpecified() {
        return _operators[0] != null;
    }

    public String getGreaterOperator() {
        return _operators[0];
    }

    public Object getGreaterValue() {
        return _values[0];
    }

    public boolean isLessSpecified() {
        return _operators[1] != null;
    }

    public String getLessOperator() {
        return _operators[1];
    }

    public Object getLessValue() {
        return _values[1];
    }

    public boolean isNotEqualsSpecified() {
        return _operators[NOT_EQUALS] != null;
    }

    public String getNotEqualsOperator() {
        return _operators[NOT_EQUALS];
    }

    public Object getNotEqualsValue() {
        return _values[NOT_EQUALS];
    }

    public String getTypeUri() {
        return _typeUri;
    }

    public void apply(QueryNode node, ConstraintHandler handler) {
        handler.handle(node, this);
    }

    public String toString() {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < _operators.length; i++) {
            if (_operators[i] != null) {
                buf.append(_operators[i]).append(_values[i]);
            }
        }
        return buf.toString();
    }

    /**
     * A comparison that sets one bound of a range.
     */
    public static final class Operator {
        private final String _sql;
        private final int _slot;

        private Operator(String sql, int slot) {
            _sql = sql;
            _slot = slot;
        }

        /**
         * Sets this operator's bound of the range, replacing any earlier one.
         *
         * @param range the range to restrict
         * @param value the bound
         */
        public void restrict(RangeConstraint range, Object value) {
            range._operators[_slot] = _sql;
            range._values[_slot] = value;
        }
    }
}
