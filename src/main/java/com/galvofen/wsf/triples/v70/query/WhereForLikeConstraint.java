/*
 * Builds a LIKE or NOT LIKE clause for a node by overriding toString directly, so the base
 * expression tree and its predicate exception wrapping are not used here. The node's field must be
 * among the ids of w_obj_lit_string rows whose litval matches the quoted pattern, and the node's
 * first object arc must also pass a type-code test. A null pattern renders as null, which
 * CustomToSql skips, and no arc is marked in that case.
 */
package com.galvofen.wsf.triples.v70.query;

import com.ibm.tyto.query.model.LikeConstraint;
import com.ibm.tyto.query.model.QueryArc;
import com.ibm.tyto.query.model.QueryNode;
import com.galvofen.wsf.support.spring.dbversion.DatabaseTypeEnum;
import com.galvofen.wsf.triples.query.UnknownValueException;

/**
 * Generate SQL for the ConstraintEnum.LIKE constraint.
 */
class WhereForLikeConstraint extends SpecializedWhere {
    private final LikeConstraint _like;

    WhereForLikeConstraint(CustomToSql parent, QueryNode node, LikeConstraint like) {
        super(parent, node);
        _like = like;
    }

    @Override
    BaseExpr expression() throws UnknownValueException {
        return null;
    }

    /*
     * Builds a subselect on the string literal table with a (NOT) LIKE comparison,
     * upper-casing both sides when the constraint is case insensitive.
     */
    @Override
    public String toString() {
        String expression = _like.getLikeExpression();
        
        if (expression == null) {
            return null;
        }

        // Marking the arc here tells CustomToSql to omit its usual type condition, since buildLike
        // writes its own.
        setSpecialCased(parent().getFirstArc(node().getObjectUsages()));
        boolean insensitive = _like.isCaseInsensitive();
        StringBuilder clause = new StringBuilder();
        
        // Case-insensitive matching upper-cases both sides; pattern ab% then gives "<field> IN
        // (SELECT t.id FROM w_obj_lit_string t WHERE UPPER(t.litval) LIKE UPPER('ab%') ESCAPE '\'
        // ) AND (...)".
        if (insensitive) {
            String col = "t.id";
            String colExpr = "UPPER(t.litval)";                    
            String valExpr = "UPPER('" + sqlEscape(expression) + "')";

            clause.append(buildLike(col, "w_obj_lit_string t", colExpr,
                                                              valExpr, _like.isInverse()));
        } else {
            String col = "t.id";
            String colExpr = "t.litval";
            String valExpr = "'" + sqlEscape(expression) + "'";
                        
            clause.append(buildLike(col, "w_obj_lit_string t", colExpr,
                                                              valExpr, _like.isInverse()));
        }

        return clause.toString();
    }
        
    private String buildLike(String selectColumn, String tableName, String colExpr, String valExpr,
                                  boolean notLike) {
        String fieldName = fieldName();
        // The same first object arc as the one marked special-cased, so the type test lands on
        // that arc.
        QueryArc arc = parent().getFirstArc(node().getObjectUsages());
        StringBuilder buf = new StringBuilder();
        buf.append(fieldName).append(" IN ");
        buf.append("(");
        buf.append("SELECT ").append(selectColumn);
        buf.append(" FROM ").append(tableName);
        buf.append(" WHERE ").append(colExpr);
        if (notLike) {
            buf.append(" NOT LIKE ").append(valExpr);
        } else {
            buf.append(" LIKE ").append(valExpr);
        }
        // Every database type except MySQL gets an explicit backslash ESCAPE clause.
        if (!parent().dbType().equals(DatabaseTypeEnum.MYSQL)) {
            buf.append(" ESCAPE '\\' ");
        }
        buf.append(")");
        buf.append(" AND ");
        buf.append("(");
        // The arc type code is tested with "=" against the string code, OR with ">=" against the
        // code the profile registry gives for a null type URI.
        buf.append(arcTypeExpr(arc, "=", "http://www.w3.org/2001/XMLSchema#string"));
        buf.append(" OR ");
        buf.append(arcTypeExpr(arc, ">=", null));
        buf.append(")");
        return buf.toString();
    }
}
