/*
 * Static entry points for map helpers. Each one forwards its arguments unchanged to a same-named
 * method in MapsKt__MapsKt, MapsKt__MapsJVMKt or MapsKt___MapsKt, using raw types in place of
 * generics. Because the class extends MapsKt___MapsKt, that class's inherited static members are
 * also reachable through this one name.
 */
package kotlin.collections;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import kotlin.Pair;
import kotlin.sequences.Sequence;

public abstract class MapsKt extends MapsKt___MapsKt {
    /**
     * The single-pair overload goes to the JVM-specific helper class, while the varargs overload
     * below goes to the common one.
     */
    public static Map mapOf(Pair pair) {
        return MapsKt__MapsJVMKt.mapOf(pair);
    }

    public static Map toMap(Iterable iterable) {
        return MapsKt__MapsKt.toMap(iterable);
    }

    public static Map mapOf(Pair... pairs) {
        return MapsKt__MapsKt.mapOf(pairs);
    }

    public static Map toMap(Map map) {
        return MapsKt__MapsKt.toMap(map);
    }

    public static Map toMap(Sequence sequence) {
        return MapsKt__MapsKt.toMap(sequence);
    }

    public static Map build(Map map) {
        return MapsKt__MapsJVMKt.build(map);
    }

    public static Map createMapBuilder() {
        return MapsKt__MapsJVMKt.createMapBuilder();
    }

    public static Map emptyMap() {
        return MapsKt__MapsKt.emptyMap();
    }

    public static LinkedHashMap linkedMapOf(Pair... pairs) {
        return MapsKt__MapsKt.linkedMapOf(pairs);
    }

    /**
     * Forwarded as is, so the capacity rule for a given expected size is whatever
     * MapsKt__MapsJVMKt computes.
     */
    public static int mapCapacity(int expectedSize) {
        return MapsKt__MapsJVMKt.mapCapacity(expectedSize);
    }

    public static Map mutableMapOf(Pair... pairs) {
        return MapsKt__MapsKt.mutableMapOf(pairs);
    }

    public static Map plus(Map map, Map other) {
        return MapsKt__MapsKt.plus(map, other);
    }

    public static void putAll(Map map, Iterable iterable) {
        MapsKt__MapsKt.putAll(map, iterable);
    }

    public static SortedMap sortedMapOf(Comparator comparator, Pair... pairs) {
        return MapsKt__MapsJVMKt.sortedMapOf(comparator, pairs);
    }

    /**
     * The only forwarder that targets MapsKt___MapsKt, the same class this one extends.
     */
    public static List toList(Map map) {
        return MapsKt___MapsKt.toList(map);
    }

    public static Map toMutableMap(Map map) {
        return MapsKt__MapsKt.toMutableMap(map);
    }
}
