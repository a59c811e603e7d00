package app.activity.base;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds a mutable map from entries, in their order; keys and values may be null.
 */
public final class MapFactory {

    private MapFactory() {
    }

    public static Map ofEntries(Map.Entry[] entries) {
        Map map = new LinkedHashMap();
        for (Map.Entry entry : entries) {
            map.put(entry.getKey(), entry.getValue());
        }
        return map;
    }
}
