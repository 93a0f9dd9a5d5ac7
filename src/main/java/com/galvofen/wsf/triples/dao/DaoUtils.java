package com.galvofen.wsf.triples.dao;

import com.galvofen.wsf.support.uri.CUri;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Conversions shared by the DAOs and converters.
 */
public final class DaoUtils {

    private DaoUtils() {
    }

    /**
     * @return the value as an Integer
     * @throws IllegalStateException when it does not fit an int
     */
    public static Integer coerceToInteger(long value) {
        if (value > Integer.MAX_VALUE || value < Integer.MIN_VALUE) {
            throw new IllegalStateException("Value " + value + " does not fit an integer");
        }
        return (int) value;
    }

    /** @return the distinct elements of the list */
    public static <T> Set<T> coerceToSet(List<T> list) {
        return new HashSet<T>(list);
    }

    /** @return the URI, or null for null */
    public static CUri toUri(String uri) {
        return uri == null ? null : CUri.create(uri);
    }
}
