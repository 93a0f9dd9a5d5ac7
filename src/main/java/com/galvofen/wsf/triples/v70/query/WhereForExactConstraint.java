package com.galvofen.wsf.triples.v70.query;

import com.ibm.tyto.query.model.ExactConstraint;
import com.ibm.tyto.query.model.QueryArc;
import com.ibm.tyto.query.model.QueryNode;
import com.galvofen.wsf.triples.query.UnknownValueException;

/**
 * Generate SQL for the exact (=) constraint: the node's field is compared to the id
 * of the constraint value.
 */
class WhereForExactConstraint extends SpecializedWhere {
    private final Object _value;

    WhereForExactConstraint(CustomToSql parent, QueryNode node, ExactConstraint exact) {
        super(parent, node);

        _value = exact.getValue();
    }
    
    @Override
    BaseExpr expression() throws UnknownValueException {
        // For strings the arc's type code is constrained here to at least the string code. Marking
        // the arc special-cased stops the generic equality check on the type code.
        if ("http://www.w3.org/2001/XMLSchema#string".equals(typeUri())) {
            // strings also constrain the type code of the arc referring to the node
            QueryArc arc = parent().getFirstArc(node().getObjectUsages());
            setSpecialCased(arc);

            return new AndExpr(valueMatchExpr(), stringArcExpr(arc));
        }
        
        return valueMatchExpr();
    }

    private BaseExpr valueMatchExpr() {
        // When the value is not stored, the id is -1 and the clause becomes "field = -1".
        Long id = parent().getIdForValue(typeUri(), _value);
        return new VerbatimExpr(fieldName() + " = " + id);
    }
}
