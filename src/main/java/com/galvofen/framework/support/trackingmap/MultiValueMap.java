package com.galvofen.framework.support.trackingmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A map holding a list of values per key.
 *
 * @param <K> key type
 * @param <V> value type
 */
public class MultiValueMap<K, V> extends HashMap<K, List<V>> {
	private static final long serialVersionUID = 1L;

	/**
	 * Adds a value to the key's list, creating the list when missing.
	 */
	public void add(K key, V value) {
		List<V> values = get(key);
		if (null == values) {
			values = new ArrayList<V>();
			put(key, values);
		}
		values.add(value);
	}
}
