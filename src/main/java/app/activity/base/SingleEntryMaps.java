package app.activity.base;

import java.util.AbstractMap;
import java.util.Map;

/**
 * Initializes a map that contains a single entry (pair).
 */
@SuppressWarnings("unused")
public abstract class SingleEntryMaps {
  /**
   * Returns a raw Map built by MapFactory from one key-value pair; either may be null.
   */
  public static Map singletonMap(Object key, Object value) {
    return MapFactory.ofEntries(
        new Map.Entry[]{new AbstractMap.SimpleEntry<>(key, value)});
  }
}
