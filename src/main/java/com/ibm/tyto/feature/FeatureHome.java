package com.ibm.tyto.feature;

/**
 * Something that offers optional features, looked up by their type.
 */
public interface FeatureHome {

    /**
     * Returns the feature registered under the given type.
     *
     * @param featureType the type of the feature
     * @return the feature
     * @throws FeatureUnsupportedException when no such feature is registered
     */
    <T> T getFeature(Class<T> featureType) throws FeatureUnsupportedException;
}
