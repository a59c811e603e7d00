/*
 * Wraps one object in a list built by UnmodifiableLists.toUnmodifiableList.
 */
package app.mta;

import java.util.List;

import app.contract2.UnmodifiableLists;

public abstract class SingleItemListUtils {
    public static List listOf(Object first){
        return UnmodifiableLists.toUnmodifiableList(new Object[]{first});
    }
}
