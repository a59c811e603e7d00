/*
 * Pairs an int count and a timestamp, both fixed at construction, with a changeable and initially
 * empty raw HashMap of items.
 */
package utils;

import java.util.HashMap;
import java.util.Map;

public class ItemGroup {

    public final int count;
    public final long timestamp;
    public final Map items = new HashMap();

    public ItemGroup(int type, long time) {
        this.count = type;
        this.timestamp = time;
    }
}
