/*
 * Keeps an insertion-ordered key set next to the inherited table: put and remove update it, and
 * keys and entrySet read from it, so enumeration follows first-insertion order. Putting an
 * existing key again keeps its first position.
 */
package selveria.c3d.core.projectfile.utils;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Properties that keep the order in which the keys were set, so that store writes them in that
 * order.
 */
public class OrderedProperties extends Properties {

	private final LinkedHashSet<Object> order = new LinkedHashSet<Object>();

	/**
	 * Goes through getProperty, so an absent key gives null.
	 */
	public String get(String key) {
		return getProperty(key);
	}

	@Override
	public synchronized Object put(Object key, Object value) {
		order.add(key);
		return super.put(key, value);
	}

	@Override
	public synchronized Object remove(Object key) {
		order.remove(key);
		return super.remove(key);
	}

	@Override
	public synchronized Enumeration<Object> keys() {
		return Collections.enumeration(order);
	}

	@Override
	public Set<Map.Entry<Object, Object>> entrySet() {
		// A new map is built on each call, so changes to the returned set do not reach these
		// properties.
		Map<Object, Object> ordered = new LinkedHashMap<Object, Object>();
		for (Object key : order)
			ordered.put(key, super.get(key));
		return ordered.entrySet();
	}
}
