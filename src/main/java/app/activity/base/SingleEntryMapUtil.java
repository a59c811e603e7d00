package app.activity.base;

import java.util.AbstractMap;
import java.util.Map;

/**
 * Util class for initializing a map that contains a single entry (pair).
 */

public abstract class SingleEntryMapUtil {
    /**
     * Same behaviour as SingleEntryMaps.singletonMap: one entry passed to MapFactory.
     */
    public static Map singletonMap(Object key, Object value) {
        return MapFactory.ofEntries(new Map.Entry[]{ new AbstractMap.SimpleEntry<>(key, value) });
    }
}
