package com.galvofen.framework.model.metadata;

import java.net.URI;
import java.util.Set;

/**
 * What the schema says about a property: object or datatype property, functional, range and
 * sub-properties. An unknown property is a non-functional datatype property with no range.
 */
public class PropertyInfo {
    private final boolean _object;
    private final boolean _functional;
    private final RangeInfo _range;
    private final Set<URI> _subProperties;

    PropertyInfo(boolean object, boolean functional, RangeInfo range, Set<URI> subProperties) {
        _object = object;
        _functional = functional;
        _range = range;
        _subProperties = subProperties;
    }

    /** @return the range */
    public RangeInfo getRangeInfo() {
        return _range;
    }

    /** @return true when typed owl:ObjectProperty */
    public boolean isObjectProperty() {
        return _object;
    }

    /** @return true when typed owl:FunctionalProperty */
    public boolean isFunctional() {
        return _functional;
    }

    /** @return the property itself and its direct and indirect sub-properties */
    public Set<URI> getAllSubProperties() {
        return _subProperties;
    }
}
