package com.talbevel.ims.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class provide a map which can have multiple entries for the same key. The
 * additional values are just appended to a list the list of values. For
 * instance the key <i>dog</i> may consist of values <i>bruno</i>,
 * <i>fluffy</i> and <i>spiff</i>. This would produce 3 entries in our list of
 * values once added via the put method.
 */
public class MultiMap<K, V> {

	/**
	 * Each list is created holding one value by put, so a key present here never maps to an empty
	 * list through put alone.
	 */
	HashMap<K,List<V>> mm;

	public MultiMap() {
		mm = new HashMap<K,List<V>>();
	}

	@SuppressWarnings("unchecked")
	public void put(K key, V value) {
		// Duplicate values are kept. Values stay in insertion order per key, and a null key is
		// allowed by HashMap.
		if (mm.containsKey(key)) {
			mm.get(key).add(value);
		} else {
			List<V> temp = new ArrayList<V>();
			temp.add(value);
			mm.put(key, temp);
		}
	}

	/**
	 * This method must be used with care. The caller must be mindful of
	 * synchronization if being used in a multithreaded environment. This method
	 * simply returns a Set of this class, without pause for consideration of if
	 * one of the Lists of associated values are empty.
	 */
	public Set<Map.Entry<K, List<V>>> entrySet() {
		// This is the live view, so changes to it or to its lists write through to the map.
		return mm.entrySet();
	}
}
