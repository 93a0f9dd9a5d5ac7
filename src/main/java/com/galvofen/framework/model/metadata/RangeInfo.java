package com.galvofen.framework.model.metadata;

import java.net.URI;
import java.util.Set;

/**
 * The rdfs:range of a property.
 */
public class RangeInfo {
    private final Set<URI> _types;

    RangeInfo(Set<URI> types) {
        _types = types;
    }

    /** @return the range type when the property has exactly one, else null */
    public URI getOneType() {
        return _types.size() == 1 ? _types.iterator().next() : null;
    }
}
