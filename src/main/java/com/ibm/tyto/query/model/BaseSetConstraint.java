package com.ibm.tyto.query.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Common base of constraints over a set of values of one type.
 */
public abstract class BaseSetConstraint implements NodeConstraint {
    private final String _typeUri;
    private final List _values;

    protected BaseSetConstraint(String typeUri, Object... values) {
        _typeUri = typeUri;
        _values = Collections.unmodifiableList(Arrays.asList(values));
    }

    /** @return the values of the set, possibly empty */
    public List getValues() {
        return _values;
    }

    public String getTypeUri() {
        return _typeUri;
    }

    public String toString() {
        return getClass().getSimpleName() + _values;
    }
}
