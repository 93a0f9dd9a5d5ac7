/*
 * Renders a ONE_OF constraint as "<field> IN (ids)" through setMatchExpr; an empty value set
 * throws EmptySubsetException. For xsd:string nodes it also requires the first object arc's type
 * code to be at least the string code, and marks that arc so CustomToSql adds no second type
 * condition.
 */
package com.galvofen.wsf.triples.v70.query;

import com.ibm.tyto.query.model.OneOfConstraint;
import com.ibm.tyto.query.model.QueryArc;
import com.ibm.tyto.query.model.QueryNode;
import com.galvofen.wsf.triples.query.UnknownValueException;

/**
 * Build SQL for a ConstraintEnum.ONE_OF constraint.
 */
class WhereForOneOfConstraint extends WhereForSetConstraint<OneOfConstraint> {
    WhereForOneOfConstraint(CustomToSql parent, QueryNode node, OneOfConstraint oneOf) {
        super(parent, node, oneOf);
    }

    @Override
    BaseExpr expression() throws UnknownValueException {
        if ("http://www.w3.org/2001/XMLSchema#string".equals(typeUri())) {
            QueryArc arc = parent().getFirstArc(node().getObjectUsages());
            setSpecialCased(arc);

            // a string query constraint must match both type and value.
            return new AndExpr(typedMatchExpr(), stringArcExpr(arc));
        }

        return typedMatchExpr();
    }

    private BaseExpr typedMatchExpr() {
        return oneOfExpr(typeUri());
    }

    private BaseExpr oneOfExpr(String typeUri) {
        return setMatchExpr(" IN ", values(), typeUri);
    }
}
