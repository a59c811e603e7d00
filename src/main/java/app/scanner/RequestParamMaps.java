/*
 * Builds a three-entry map by wrapping each key and value in a SimpleEntry and handing them, in
 * argument order, to MapFactory.ofEntries.
 */
package app.scanner;

import java.util.AbstractMap;
import java.util.Map;

import app.activity.base.MapFactory;

public abstract class RequestParamMaps {
    public static <K, V> Map<K, V> mapOf(K key1, V value1, K key2, V value2, K key3, V value3) {
        return MapFactory.ofEntries(new Map.Entry[]{new AbstractMap.SimpleEntry<>(key1, value1),
                new AbstractMap.SimpleEntry<>(key2, value2),
                new AbstractMap.SimpleEntry<>(key3, value3)});
    }
}
