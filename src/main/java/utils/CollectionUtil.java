/*
 * Static helpers over raw lists and arrays: unwrapping elements, loose list equality, filtered
 * copies, first-match index searches and conversion between int arrays and lists of Integer.
 */
package utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;
import text.CoreUtils;

public abstract class CollectionUtil
{
    /**
     * Each element must be a WheelView or the loop throws ClassCastException; the result is a new
     * list of the unwrapped values in the same order, and a null list gives null.
     */
    public static List unwrapAll(final List list) {
        if (list == null) {
            return null;
        }
        final ArrayList<Object> list2 = new ArrayList<Object>(list.size());
        final Iterator<WheelView> iterator = list.iterator();
        while (iterator.hasNext()) {
            list2.add(iterator.next().unwrap());
        }
        return list2;
    }
    
    /**
     * Two lists that MessageUtils counts as empty give true, and a single null list gives false.
     * With a comparator and equal sizes, any pair that compares non-zero gives false, but pairs
     * that all compare zero still have to pass the containsAll test; otherwise equals() can return
     * true early. The final two-way containsAll ignores order and counts, so [a, a, b] and [b, b,
     * a] count as equal.
     */
    public static boolean listsEqual(final List list, final List list2, final Comparator comparator) {
        final boolean emptyCollection = MessageUtils.isEmptyCollection(list);
        boolean b = true;
        if (emptyCollection && MessageUtils.isEmptyCollection(list2)) {
            return true;
        }
        if (list == null || list2 == null) {
            return false;
        }
        if (comparator != null && list.size() == list2.size()) {
            final Iterator iterator = list.iterator();
            final Iterator iterator2 = list2.iterator();
            while (iterator.hasNext()) {
                if (comparator.compare(iterator.next(), iterator2.next()) != 0) {
                    return false;
                }
            }
        }
        else if (list.equals(list2)) {
            return true;
        }
        if (list.containsAll(list2) && list2.containsAll(list)) {
            return b;
        }
        return false;
    }
    
    /**
     * Returns a new list of the accepted elements in their original order and leaves the input
     * unchanged.
     */
    public static <T> List<T> filterList(final List<T> list, final Filter2<? super T> filter2) {
        final ArrayList<T> list2 = new ArrayList<T>();
        for (int i = 0; i < list.size(); ++i) {
            final T value = list.get(i);
            if (filter2.accept(value)) {
                list2.add(value);
            }
        }
        return list2;
    }
    
    /**
     * Returns the index of the first element the predicate accepts, or -1 when none does or the
     * list is empty.
     */
    public static int indexOfMatch(final List list, final Predicate predicate) {
        for (int i = 0; i < list.size(); ++i) {
            if (predicate.test(list.get(i))) {
                return i;
            }
        }
        return -1;
    }
    
    public static int indexOfFilter(final List list, final Filter2 filter2) {
        for (int i = 0; i < list.size(); ++i) {
            if (filter2.accept(list.get(i))) {
                return i;
            }
        }
        return -1;
    }
    
    public static int indexOfEqual(final Object[] array, final Object o) {
        if (array == null || array.length == 0) {
            return -1;
        }
        for (int i = 0; i < array.length; ++i) {
            if (CoreUtils.objectsEqual(array[i], o)) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Each element is unboxed as an Integer, so a null element throws NullPointerException and any
     * other type throws ClassCastException.
     */
    public static int[] toIntArray(final List list) {
        if (list == null) {
            return null;
        }
        final int[] array = new int[list.size()];
        for (int i = 0; i < list.size(); ++i) {
            array[i] = (Integer) list.get(i);
        }
        return array;
    }
    
    /**
     * Never returns null: a null or empty array gives an empty list.
     */
    public static List toIntList(final int[] array) {
        final List list = new ArrayList();
        if (array != null && array.length > 0) {
            for (int length = array.length, i = 0; i < length; ++i) {
                list.add(array[i]);
            }
        }
        return list;
    }
}
