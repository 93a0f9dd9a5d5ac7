/*
 * Renders a subquery constraint by compiling the nested TripleQuery with a fresh CustomToSql
 * copied from the parent and embedding its SQL as "<field> IN (...)", or "<field> NOT IN (...)"
 * when the constraint is inverse. For an inverse constraint on a node not bound as a resource, a
 * row also passes when the node's first object arc carries a type code other than the node's type,
 * and that arc is marked special-cased.
 */
package com.galvofen.wsf.triples.v70.query;

import com.ibm.tyto.query.model.QueryArc;
import com.ibm.tyto.query.model.QueryNode;
import com.ibm.tyto.query.model.SubQueryConstraint;
import com.ibm.tyto.query.model.TripleQuery;
import com.galvofen.wsf.triples.query.BaseTripleQueryToSql;
import com.galvofen.wsf.triples.query.UnknownValueException;

class WhereForSubQueryConstraint extends SpecializedWhere {
    private final SubQueryConstraint _constraint;

    WhereForSubQueryConstraint(CustomToSql parent, QueryNode node, SubQueryConstraint constraint) {
        super(parent, node);
        _constraint = constraint;
    }

    SubQueryConstraint constraint() {
        return _constraint;
    }

    @Override
   BaseExpr expression() throws UnknownValueException {
        if (constraint().isInverse()) {
            return handleNotInSubQuery();
        }
        
        return handleOneOfSubQuery();
    }

    private BaseExpr handleOneOfSubQuery() {
        return typedOneOfMatch();
    }

    private BaseExpr handleNotInSubQuery() {
        if (node().isBoundAsResource()) {
            return typedNotInMatch();
        }

        // determine if a different object type might match
        QueryArc arc = parent().getFirstArc(node().getObjectUsages());
        setSpecialCased(arc);

        // The OR lets objects of another type pass, since the subquery only returns values of the
        // node's type.
        return new OrExpr(typedNotInMatch(), arcTypeDifferent(arc));        
    }

    private BaseExpr typedOneOfMatch() {
        return subQueryMatchExpr(" IN ", constraint().getSubQuery());
    }

    private BaseExpr typedNotInMatch() {
        return subQueryMatchExpr(" NOT IN ", constraint().getSubQuery());
    }

    private BaseExpr arcTypeDifferent(QueryArc arc) {
        return arcTypeExpr(arc, " <> ", typeUri());
    }

    BaseExpr subQueryMatchExpr(String operator, TripleQuery query) {
        // A separate converter keeps the subquery's where clauses and special-cased arcs apart
        // from the outer query's.
        BaseTripleQueryToSql converter = new CustomToSql(parent());
        String sql = converter.generateSql(query, true);

        StringBuilder buffer = new StringBuilder();
        buffer.append(fieldName());
        buffer.append(operator);
        buffer.append("(");
        buffer.append(sql);
        buffer.append(')');

        return new VerbatimExpr(buffer.toString());
    }
}
