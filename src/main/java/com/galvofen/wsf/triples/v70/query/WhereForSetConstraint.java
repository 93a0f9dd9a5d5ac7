package com.galvofen.wsf.triples.v70.query;

import com.ibm.tyto.query.model.BaseSetConstraint;
import com.ibm.tyto.query.model.QueryNode;
import com.galvofen.wsf.triples.query.EmptySubsetException;
import com.galvofen.wsf.triples.query.UnknownValueException;

import java.util.List;

/**
 * Common superclass for set manipulations (ONE_OF, NOT_IN).
 */
abstract class WhereForSetConstraint<T extends BaseSetConstraint> extends SpecializedWhere {
    private final T _constraint;

    WhereForSetConstraint(CustomToSql outer, QueryNode node, T constraint) {
        super(outer, node);
        _constraint = constraint;
    }

    T constraint() {
        return _constraint;
    }

    List values() {
        List values = constraint().getValues();

        // An empty set fails with EmptySubsetException, naming the node's symbol, before any SQL
        // is built.
        if (values.isEmpty()) {
            throw new EmptySubsetException(node().getSymbol());
        }

        return values;
    }

    /**
     * Generate a matching portion of SQL where clauses for the specified constraint
     * type, including the set of typed values.
     *
     * @param comparisonOperator to use to connect the value list
     * @param values to search for within the model
     * @param typeUri to use to convert the values
     *
     * @return SQL expression
     */
    BaseExpr setMatchExpr(String comparisonOperator, List values, String typeUri) {
        // The operator carries its own spaces, e.g. " IN " gives "field IN (4, 5)".
        StringBuilder buffer = new StringBuilder();
        buffer.append(fieldName());
        buffer.append(comparisonOperator);
        buffer.append("(");

        boolean noMatchsYet = true;
        for (int i = 0; i < values.size(); i++) {
            Object value = values.get(i);

            try {
                Long id = parent().getIdForValue(typeUri, value);
                buffer.append(id).append(", ");
                noMatchsYet = false;
            }
            catch (UnknownValueException uvx) {
                // A value whose lookup throws UnknownValueException is left out of the list, and
                // the remaining values are still used.
                if (logger().isDebugEnabled()) {
                    logger().debug("Skipping in OneOfConstaint: " + uvx);
                }
            }
        }

        // If every value was skipped, the whole list is reported as unknown instead of emitting an
        // empty "()".
        if (noMatchsYet) {
            throw new UnknownValueException(values);
        }

        // Removes the ", " after the last id, e.g. "field IN (4, 5, " becomes "field IN (4, 5".
        buffer.setLength(buffer.length() - 2);
        buffer.append(')');

        return new VerbatimExpr(buffer.toString());
    }
}
