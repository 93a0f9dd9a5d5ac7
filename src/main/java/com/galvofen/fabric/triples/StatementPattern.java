package com.galvofen.fabric.triples;

import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;

/**
 * Pattern matching arcs; a null part matches anything.
 */
public final class StatementPattern {
    private final CUri _subject;
    private final CUri _predicate;
    private final TypedLexicalValue _object;

    private StatementPattern(CUri subject, CUri predicate, TypedLexicalValue object) {
        _subject = subject;
        _predicate = predicate;
        _object = object;
    }

    /** A pattern with the arc's subject, predicate and object; its null parts are wildcards. */
    public static StatementPattern forArc(Arc arc) {
        return new StatementPattern(arc.getSubject(), arc.getPredicate(), arc.getObject());
    }

    /** @return the subject, or null for any */
    public CUri getSubject() {
        return _subject;
    }

    /** @return the predicate, or null for any */
    public CUri getPredicate() {
        return _predicate;
    }

    /** @return the object, or null for any */
    public TypedLexicalValue getObject() {
        return _object;
    }

    /** @return the namespace the subjects are restricted to; null, since no factory sets one */
    public CUri getNamespace() {
        return null;
    }

    /** @return the version the pattern is tied to; null, since no factory sets one */
    public Object getVersion() {
        return null;
    }

    public String toString() {
        return "(" + _subject + " " + _predicate + " " + _object + ")";
    }
}
