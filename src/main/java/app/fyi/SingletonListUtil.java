/*
 * Wraps one value as a one-element unmodifiable list for engine calls that take lists.
 */
package app.fyi;

import java.util.List;

import app.contract2.UnmodifiableLists;

abstract public class SingletonListUtil {
    public static List wrap(Object value) {
        return UnmodifiableLists.listOf(new Object[]{value});
    }
}
