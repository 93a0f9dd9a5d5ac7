package com.ibm.ws.fabric.support.collections;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A concurrent map that creates the value of a missing key on first access.
 *
 * @param <K> key type
 * @param <V> value type
 */
public abstract class ConcurrentAutoMap<K, V> {
	private final ConcurrentMap<K, V> _map = new ConcurrentHashMap<K, V>();

	/**
	 * @param key a key not yet in the map
	 * @return a new value for the key, never null
	 */
	protected abstract V create(K key);

	/**
	 * Gives the value of the key, creating it when missing. When two threads create one at once,
	 * both get the value that entered the map first.
	 *
	 * @param key the key
	 * @return the value, never null
	 */
	public V get(K key) {
		V value = _map.get(key);
		if (null == value) {
			V created = create(key);
			value = _map.putIfAbsent(key, created);
			if (null == value) {
				value = created;
			}
		}
		return value;
	}

	/**
	 * Replaces the value of the key only when it is still oldValue.
	 *
	 * @return true when replaced
	 */
	public boolean replace(K key, V oldValue, V newValue) {
		return _map.replace(key, oldValue, newValue);
	}
}
