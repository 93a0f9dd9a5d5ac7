package com.galvofen.framework.model.changes;

import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;

/**
 * One model change: the assertion or the retraction of a statement. A retraction may leave its
 * predicate or object null to retract every matching statement.
 */
public final class ChangeOperation {
    private final boolean _assert;
    private final CUri _subject;
    private final CUri _predicate;
    private final TypedLexicalValue _object;

    private ChangeOperation(boolean isAssert, CUri subject, CUri predicate, TypedLexicalValue object) {
        _assert = isAssert;
        _subject = subject;
        _predicate = predicate;
        _object = object;
    }

    /**
     * @param subject the subject
     * @param predicate the predicate
     * @param object the object (a URI value through TypedLexicalValue.forUri)
     * @return the assertion of the statement
     */
    public static ChangeOperation assertArc(CUri subject, CUri predicate, TypedLexicalValue object) {
        return new ChangeOperation(true, subject, predicate, object);
    }

    /**
     * @param subject the subject
     * @param predicate the predicate, or null for any
     * @param object the object, or null for any
     * @return the retraction of the matching statements
     */
    public static ChangeOperation retractArc(CUri subject, CUri predicate, TypedLexicalValue object) {
        return new ChangeOperation(false, subject, predicate, object);
    }

    /** @return true for an assertion, false for a retraction */
    public boolean isAssert() {
        return _assert;
    }

    /** @return the subject */
    public CUri getSubject() {
        return _subject;
    }

    /** @return the predicate (null: any, in a retraction) */
    public CUri getPredicate() {
        return _predicate;
    }

    /** @return the object (null: any, in a retraction) */
    public TypedLexicalValue getObject() {
        return _object;
    }

    @Override
    public String toString() {
        return (_assert ? "+(" : "-(") + _subject + " " + _predicate + " " + _object + ")";
    }
}
