package com.galvofen.wsf.triples.v70.query;

import com.ibm.tyto.query.model.NotInConstraint;
import com.ibm.tyto.query.model.QueryArc;
import com.ibm.tyto.query.model.QueryNode;
import com.galvofen.wsf.triples.query.UnknownValueException;

/**
 * Generate SQL for the ConstraintEnum.NOT_IN constraint.
 * <p>A node bound as a resource only gets the NOT IN match. Otherwise strings must also
 * match the string type code of the arc, and other types match either outside the value
 * set or with a different type code.</p>
 */
class WhereForNotInConstraint extends WhereForSetConstraint<NotInConstraint> {
    WhereForNotInConstraint(CustomToSql parent, QueryNode node, NotInConstraint notIn) {
        super(parent, node, notIn);
    }

    @Override
    BaseExpr expression() throws UnknownValueException {
        // A resource-bound node gets only the NOT IN. No arc is special-cased, so the generic type
        // condition still applies.
        if (node().isBoundAsResource()) {
            return typedNoMatchExpr();
        }

        // determine if a different object type might match
        QueryArc arc = parent().getFirstArc(node().getObjectUsages());
        setSpecialCased(arc);

        if ("http://www.w3.org/2001/XMLSchema#string".equals(typeUri())) {
            // Strings must be outside the set and also have a type code of at least the string
            // code.
            return new AndExpr(typedNoMatchExpr(), stringArcExpr(arc));
        }

        // For other types a row matches if its id is outside the set or its type differs, e.g.
        // "(field NOT IN (4, 5) OR arc.obj_typ_cd <> code)".
        return new OrExpr(typedNoMatchExpr(), arcTypeExpr(arc, " <> ", typeUri()));
    }

    private BaseExpr typedNoMatchExpr() {
        return notInExpr(typeUri());
    }

    private BaseExpr notInExpr(String typeUri) {
        return setMatchExpr(" NOT IN ", values(), typeUri);
    }
}
