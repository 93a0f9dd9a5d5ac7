package com.galvofen.fabric.triples;

import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;

/**
 * An immutable triple: subject, predicate and object. Two arcs are equal when all three parts are.
 */
public final class Arc {
    private final CUri _subject;
    private final CUri _predicate;
    private final TypedLexicalValue _object;

    private Arc(CUri subject, CUri predicate, TypedLexicalValue object) {
        _subject = subject;
        _predicate = predicate;
        _object = object;
    }

    /** Creates an arc from its three parts. */
    public static Arc create(CUri subject, CUri predicate, TypedLexicalValue object) {
        return new Arc(subject, predicate, object);
    }

    /** @return the subject */
    public CUri getSubject() {
        return _subject;
    }

    /** @return the predicate */
    public CUri getPredicate() {
        return _predicate;
    }

    /** @return the object */
    public TypedLexicalValue getObject() {
        return _object;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof Arc)) {
            return false;
        }
        Arc other = (Arc) obj;
        return same(_subject, other._subject) && same(_predicate, other._predicate) && same(_object, other._object);
    }

    public int hashCode() {
        return (hash(_subject) * 31 + hash(_predicate)) * 31 + hash(_object);
    }

    public String toString() {
        return "(" + _subject + " " + _predicate + " " + _object + ")";
    }

    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    private static int hash(Object o) {
        return o == null ? 0 : o.hashCode();
    }
}
