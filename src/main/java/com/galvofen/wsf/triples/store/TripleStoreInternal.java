package com.galvofen.wsf.triples.store;

import com.ibm.tyto.meta.TripleStoreMetadata;
import com.galvofen.framework.triples.TripleStore;
import com.galvofen.wsf.support.spring.subsystem.SubsystemBuilderAware;

/**
 * <p>
 * The internal interface used (within the framework) to interact with
 * the triplestore. Maintains dependencies in a single location.
 * </p>
 *
 */
public interface TripleStoreInternal
    extends TripleStore, TripleStoreMetadata, SubsystemBuilderAware {

    /**
     * Set a feature for the triplestore
     * @param <T> the feature type
     * @param featureType the class of the feature
     * @param feature the feature instance
     * @return whether the feature was registered
     */
    public <T> boolean  registerTripleStoreFeature(Class<T> featureType, T feature);

}
