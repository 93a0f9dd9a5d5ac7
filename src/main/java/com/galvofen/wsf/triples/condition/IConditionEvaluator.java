package com.galvofen.wsf.triples.condition;

import com.galvofen.wsf.triples.assertions.TripleCondition;
import com.galvofen.wsf.triples.condition.internal.InternalAssertionFailure;

/**
 * Checks triple conditions against the store.
 */
public interface IConditionEvaluator {

    /**
     * Checks a condition at a version.
     * @throws InternalAssertionFailure when the condition does not hold
     */
    void execute(TripleCondition condition, Integer writeVersion) throws InternalAssertionFailure;
}
