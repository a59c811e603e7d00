/*
 * Keeps entries in a Hashtable and their keys in a Vector in order of first insertion, so keys()
 * enumerates that order. A key is recorded once, no matter how often it is put.
 */
package utils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Map that keeps its keys in insertion order.
 */
public class SyncMap {
    public final Vector keys = new Vector();
    public final Hashtable map = new Hashtable();

    public Object get(Object key) {
        return map.get(key);
    }

    public synchronized Enumeration keys() {
        return keys.elements();
    }

    public synchronized Object put(Object key, Object value) {
        // Putting an existing key again keeps its first position; indexOf scans the whole list, so
        // each put takes longer as keys accumulate.
        if (keys.indexOf(key) == -1) {
            keys.addElement(key);
        }

        return map.put(key, value);
    }
}
