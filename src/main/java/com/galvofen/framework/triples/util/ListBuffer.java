package com.galvofen.framework.triples.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects items and prints them joined by a separator.
 */
public class ListBuffer {
    private final String _separator;
    private final List<String> _items = new ArrayList<String>();

    /**
     * @param separator printed between items
     */
    public ListBuffer(String separator) {
        _separator = separator;
    }

    /**
     * Adds the item's text.
     */
    public void append(Object item) {
        _items.add(String.valueOf(item));
    }

    /**
     * Removes all items.
     */
    public void reset() {
        _items.clear();
    }

    /** @return the items joined by the separator; "" when empty */
    public String toString() {
        return String.join(_separator, _items);
    }
}
