package com.galvofen.wsf.triples.condition;

import com.galvofen.wsf.triples.assertions.TripleCondition;

/**
 * Accepts every condition.
 */
public class NullConditionEvaluator implements IConditionEvaluator {

    /** Does nothing. */
    public void execute(TripleCondition condition, Integer writeVersion) {
    }
}
