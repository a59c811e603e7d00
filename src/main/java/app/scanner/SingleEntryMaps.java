/*
 * Builds a one-entry map from a single key and value via MapFactory.ofEntries; SelectorRequest
 * uses it for its selector parameter.
 */
package app.scanner;

import java.util.AbstractMap;
import java.util.Map;

import app.activity.base.MapFactory;

public abstract class SingleEntryMaps {
    public static <K, V> Map<K, V> mapOf(K key, V value) {
        return MapFactory.ofEntries(new Map.Entry[]{new AbstractMap.SimpleEntry<>(key, value)});
    }
}
