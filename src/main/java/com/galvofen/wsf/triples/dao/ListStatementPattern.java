package com.galvofen.wsf.triples.dao;

import com.galvofen.wsf.support.uri.CUri;

import java.util.Collection;
import java.util.Collections;

/**
 * Selects stored statements by subject namespace, subjects and predicates, optionally at one
 * version. A null version selects statements of every version.
 */
public final class ListStatementPattern {
    private final Integer _version;
    private final CUri _subjectNs;
    private final Collection<CUri> _subjectUris;
    private final Collection<CUri> _predicateUris;

    private ListStatementPattern(Integer version, CUri subjectNs, Collection<CUri> subjectUris,
                                 Collection<CUri> predicateUris) {
        _version = version;
        _subjectNs = subjectNs;
        _subjectUris = subjectUris;
        _predicateUris = predicateUris;
    }

    /** Statements of one subject. */
    public static ListStatementPattern forSubject(Integer version, CUri subject) {
        return forSubjects(version, Collections.singleton(subject));
    }

    /** Statements of some subjects; the collection must not be empty. */
    public static ListStatementPattern forSubjects(Integer version, Collection<CUri> subjects) {
        return new ListStatementPattern(version, null, subjects, null);
    }

    /** Statements of some subjects with some predicates; neither collection may be empty. */
    public static ListStatementPattern forSubjectsAndPredicates(Integer version, Collection<CUri> subjects,
                                                                Collection<CUri> predicates) {
        return new ListStatementPattern(version, null, subjects, predicates);
    }

    /** All statements (at the version). */
    public static ListStatementPattern forVersion(Integer version) {
        return new ListStatementPattern(version, null, null, null);
    }

    /** Statements whose subject lies in a namespace. */
    public static ListStatementPattern forNamespace(Integer version, CUri namespace) {
        return new ListStatementPattern(version, namespace, null, null);
    }

    /** @return the namespace of the subjects, or null */
    public CUri getSubjectNs() {
        return _subjectNs;
    }

    /** @return the subjects, or null */
    public Collection<CUri> getSubjectUris() {
        return _subjectUris;
    }

    /** @return the predicates, or null */
    public Collection<CUri> getPredicateUris() {
        return _predicateUris;
    }

    /** @return the version, or null for all versions */
    public Integer getVersion() {
        return _version;
    }
}
