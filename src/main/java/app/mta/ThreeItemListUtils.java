/*
 * Wraps three objects, in argument order, in a list built by UnmodifiableLists.toUnmodifiableList.
 */
package app.mta;

import java.util.List;

import app.contract2.UnmodifiableLists;

public abstract class ThreeItemListUtils {
    public static List listOf(Object first, Object second, Object third){
        return UnmodifiableLists.toUnmodifiableList(new Object[]{first, second, third});
    }
}
