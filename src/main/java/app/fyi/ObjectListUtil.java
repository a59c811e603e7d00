/*
 * Wraps one object as a one-element unmodifiable list for engine calls that take lists.
 */
package app.fyi;

import java.util.List;

import app.contract2.UnmodifiableLists;

abstract public class ObjectListUtil {
    public static List wrap(Object item) {
        return UnmodifiableLists.listOf(new Object[]{item});
    }
}
