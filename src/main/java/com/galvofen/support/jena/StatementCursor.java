package com.galvofen.support.jena;

import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;

/**
 * Walks the statements of a model. Call moveNext before reading the first statement.
 */
public class StatementCursor {
    private final StmtIterator _statements;
    private Statement _current;

    StatementCursor(StmtIterator statements) {
        _statements = statements;
    }

    /** Moves to the next statement. @return false when there is none */
    public boolean moveNext() {
        _current = _statements.hasNext() ? _statements.nextStatement() : null;
        return _current != null;
    }

    /** @return the subject URI, or null for a blank node */
    public String getSubject() {
        return uriOf(_current.getSubject());
    }

    /** @return the predicate URI */
    public String getPredicate() {
        return _current.getPredicate().getURI();
    }

    /** @return the object literal, or null when the object is a resource */
    public TypedLexicalValue getLiteral() {
        RDFNode object = _current.getObject();
        if (!object.isLiteral()) {
            return null;
        }
        Literal literal = object.asLiteral();
        String language = literal.getLanguage();
        return TypedLexicalValue.create(literal.getLexicalForm(), literal.getDatatypeURI(),
                language == null || language.length() == 0 ? null : language);
    }

    /** @return the object URI, or null when the object is a literal or a blank node */
    public String getUriRef() {
        RDFNode object = _current.getObject();
        return object.isResource() ? uriOf(object.asResource()) : null;
    }

    private static String uriOf(Resource resource) {
        return resource.isAnon() ? null : resource.getURI();
    }
}
