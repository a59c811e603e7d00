/*
 * Builds a one-entry map by passing a single SimpleEntry to MapFactory.ofEntries.
 */
package app.shared.fyi;

import java.util.AbstractMap;
import java.util.Map;

import app.activity.base.MapFactory;

public abstract class MapUtil {
    public static Map singletonMap(Object key, Object value) {
        return MapFactory.ofEntries(new Map.Entry[]{new AbstractMap.SimpleEntry(key, value)});
    }
}
