package com.galvofen.wsf.triples.dao.converters;

import com.galvofen.fabric.triples.Arc;
import com.galvofen.fabric.triples.Statement;
import com.galvofen.wsf.support.uri.CUri;
import com.galvofen.wsf.triples.beans.StatementBean;

import java.util.List;

/**
 * Converts stored statement beans back into arcs and statements.
 */
public interface ToExternal {

    /** @return an arc whose object is the Java value in its usual RDF type */
    Arc makeArc(CUri subject, CUri predicate, Object javaObj);

    /** @return the statements, with their versions, in the order of the beans */
    List<Statement> toStatements(List<StatementBean> internal);

    /** @return the arcs, in the order of the beans */
    List<Arc> toArcs(List<StatementBean> internal);

    /** @return the arc of one bean */
    Arc toArc(StatementBean internal);
}
