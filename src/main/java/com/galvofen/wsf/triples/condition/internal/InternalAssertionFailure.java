package com.galvofen.wsf.triples.condition.internal;

import java.util.Collection;

/**
 * Thrown by a condition evaluator when a condition does not hold.
 */
public class InternalAssertionFailure extends RuntimeException {
    private final Collection _contexts;

    /** @param contexts where the condition failed (for example the subjects) */
    public InternalAssertionFailure(Collection contexts) {
        super(String.valueOf(contexts));
        _contexts = contexts;
    }

    /** @return where the condition failed */
    public Collection getContexts() {
        return _contexts;
    }
}
