/*
 * Base for builders that turn one tyto constraint on a query node into a SQL where fragment. A
 * subclass implements expression(), returning a tree of AndExpr, OrExpr and VerbatimExpr nodes,
 * and toString renders that tree for CustomToSql. The node's field name and type URI are captured
 * once at construction. A subclass that writes its own type-code test for the node's arc calls
 * setSpecialCased, and the parent reads that arc after rendering to avoid a duplicate type
 * condition.
 */
package com.galvofen.wsf.triples.v70.query;

import com.ibm.tyto.query.model.QueryArc;
import com.ibm.tyto.query.model.QueryNode;
import com.ibm.ws.fabric.triples.g11n.TriplestoreApiGlobalization;
import com.galvofen.wsf.triples.query.BaseTripleQueryToSql;
import com.galvofen.wsf.triples.query.UnknownValueException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;

/**
 * Encapsulate the generation of where clauses for a tyto constraint.
 */
abstract class SpecializedWhere {
    /**
     * One logger shared by every subclass, obtained under the CustomToSql class.
     */
    private static final Log LOG = TriplestoreApiGlobalization.getLog(CustomToSql.class);

    private final QueryNode _node;
    private final String _fieldName;
    private final String _typeUri;
    /**
     * Stays null until a subclass marks an arc during expression building.
     */
    private QueryArc _specialCased = null;
    private CustomToSql _parent;

    SpecializedWhere(CustomToSql outer, QueryNode node) {
        _parent = outer;
        _node = node;
        // The field name is resolved through the parent once, so every fragment of this clause
        // uses the same column reference.
        _fieldName = _parent.fieldName(_node);
        _typeUri = _node.getTypeUri();
    }

    abstract BaseExpr expression() throws UnknownValueException; 

    final CustomToSql parent() {
        return _parent;
    }

    final QueryNode node() {
        return _node;
    }

    final String fieldName() {
        return _fieldName;
    }

    final String typeUri() {
        return _typeUri;
    }

    final void setSpecialCased(QueryArc specialCased) {
        _specialCased = specialCased;
    }

    final QueryArc getSpecialCased() {
        return _specialCased;
    }    

    final String sqlEscape(String str) {
        // Doubling single quotes lets the text sit inside a single-quoted SQL literal, e.g. O'Neil
        // becomes O''Neil.
        return str.replaceAll("'", "''");
    }

    final BaseExpr stringArcExpr(QueryArc arc) {
        // Uses ">=" so the arc's type code may equal or exceed the string type code.
        return arcTypeExpr(arc, ">=", "http://www.w3.org/2001/XMLSchema#string");
    }

    BaseExpr arcTypeExpr(QueryArc arc, String operator, String typeUri) {
        int typeCode = _parent.getTypeCodeForXsdType(typeUri);
        // The operator is inserted without added spaces; for example arc "a2", " <> " and code 7
        // give "a2" + TYPE_SUFFIX + " <> 7".
        return new VerbatimExpr(arc.getName() + BaseTripleQueryToSql.TYPE_SUFFIX + operator + typeCode);        
    }

    /**
     * Convert the supplied values into a match expression. This expands into one of:
     *
     * <pre>
     *     null (no values)
     *     X = #
     *     X IN (#, #, #, #)
     * </pre>
     *
     * @param matchValues Values to match against.
     * @return match expression
     */
    final VerbatimExpr getMatchExpr(List<Integer> matchValues) {
        // For [4] this yields "<field> = 4", for [4, 9] "<field> IN (4, 9)", and for an empty list
        // an expression wrapping null.
        StringBuffer matchExprBuf = null;

        if (!matchValues.isEmpty()) {
            matchExprBuf = new StringBuffer();

            if (1 == matchValues.size()) {
                matchExprBuf.append(fieldName() + " = " + matchValues.iterator().next());
            } else {
                matchExprBuf.append(fieldName());
                matchExprBuf.append(" IN (");

                boolean first = true;
                for(Integer next : matchValues) {
                    if (!first) {
                        matchExprBuf.append(", ");
                    }
                    matchExprBuf.append(next);
                    first = false;
                }
                matchExprBuf.append(")");
            }
        }

        return new VerbatimExpr(null == matchExprBuf ? null : matchExprBuf.toString());
    }

    /**
     * Override "to string" to wrap any "not found" value exception and rethrow it.
     *
     * @return SQL fragment
     *
     * @throws UnknownValueException if no values were known in the constraint
     */
    @Override
    public String toString() {
        try {
            // The expression is rebuilt on every call, so each rendering repeats value lookups and
            // setSpecialCased.
            return expression().toString();
        }
        catch (UnknownValueException uvx) {
            // wrap the exception when the node is used as a predicate.
            if (node().getPredicateUsages().isEmpty()) {
                throw uvx;
            } else {
                throw new UnknownValueException("predicate", uvx);
            }
        }
    }

    final Log logger() {
        return LOG;
    }

    /**
     * Rendering appends into a caller's builder so nested expressions share one buffer; toString
     * starts a fresh one.
     */
    static abstract class BaseExpr {
        abstract StringBuilder appendTo(StringBuilder buffer);

        @Override
       public String toString() {
           return appendTo(new StringBuilder()).toString();
       }
    }

    /**
     * Children are joined by the operator inside parentheses: with two children a and b and AND
     * this gives "(a AND b)", one child renders bare, and no children render nothing.
     */
    static abstract class CompositeExpr<T extends CompositeExpr> extends BaseExpr {
        private List<BaseExpr> _expressions = new ArrayList<>();
        private final String _operator;

        CompositeExpr(String operator, BaseExpr...expressions) {
            _operator = operator;
            for(BaseExpr expression : expressions) {
                add(expression);
            }
        }

        final T add(BaseExpr expression) {
            _expressions.add(expression);
            // Returns this cast to the concrete subtype so calls can be chained.
            return (T)this;
        }

        @Override
        StringBuilder appendTo(StringBuilder buffer) {
            // a single expression is written without parentheses
            if (_expressions.size() == 1) {
                _expressions.get(0).appendTo(buffer);
            }
            else if (_expressions.size() > 1) {
                buffer.append('(');

                for (int i=0; i < _expressions.size(); i++) {
                    if (i > 0) {
                        buffer.append(' ').append(_operator).append(' ');
                    }

                    _expressions.get(i).appendTo(buffer);
                }

                buffer.append(')');
            }
            return buffer;
        }
    } 

    static class AndExpr extends CompositeExpr<AndExpr> {
        AndExpr(BaseExpr...expressions) {
            super("AND", expressions);
        }
    }

    static class OrExpr extends CompositeExpr<OrExpr> {
        OrExpr(BaseExpr...expressions) {
            super("OR", expressions);
        }
    }

    /**
     * Holds a ready SQL fragment that is appended as is.
     */
    static class VerbatimExpr extends BaseExpr {
        private final String _sqlExpression;

        VerbatimExpr(String sqlExpression) {
            _sqlExpression = sqlExpression;
        }
        
        @Override
        StringBuilder appendTo(StringBuilder buffer) {
            return buffer.append(_sqlExpression);
        }
    }
}
