package com.galvofen.wsf.modelstore.assertions;

import com.galvofen.wsf.triples.assertions.TripleCondition;

/**
 * Turns the conditions of model changes into conditions the triple store checks.
 */
public interface ModelConditionTransformSystem {

    /**
     * @param modelCondition a pre- or post-condition of model changes
     * @return the condition for the store
     */
    TripleCondition transform(Object modelCondition);
}
