/*
 * Keeps a many-to-many relation as two insertion-ordered maps of sets, one for each direction;
 * link is the only method that writes both, and it keeps them mirrored.
 */
package utils;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class BidirectionalSetMap {
	public final Map keyToValues = new LinkedHashMap();
	public final Map valueToKeys = new LinkedHashMap();

	public static LinkedHashSet newKeySet(Object updateIdentity) {
		return new LinkedHashSet();
	}

	public static LinkedHashSet newValueSet(Object value) {
		return new LinkedHashSet();
	}

	/**
	 * Returns null, not an empty set, for a key never passed to link.
	 */
	public Set valuesOf(Object key) {
		return (Set)keyToValues.get(key);
	}

	public Set keysOf(Object value) {
		return (Set)valueToKeys.get(value);
	}

	// Records the pair in both directions and returns the key's value set
	public Set link(Object key, Object value) {
		final LinkedHashSet keys = (LinkedHashSet)(keyToValues).
				computeIfAbsent(key, (k) -> newKeySet(k));
		// Adding a pair that is already present leaves both sets unchanged, since sets drop
		// duplicates.
		keys.add(value);
		final LinkedHashSet values = (LinkedHashSet)valueToKeys.
				computeIfAbsent(value, (v) -> newValueSet(v));
		values.add(key);
		return keys;
	}
}
