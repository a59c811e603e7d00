/*
 * Collects four arguments into an array and returns whatever UnmodifiableLists.toUnmodifiableList
 * builds from it, typed as a raw List.
 */
package app.activity.contractdetails4.config;

import app.contract2.UnmodifiableLists;
import java.util.List;

public abstract class ObjectListOf4
{

    public static List toList( Object A0,
                               Object A1,
                               Object A2,
                               Object A3 )
    {
        // Slots follow parameter order, A0 at index 0 and A3 at index 3.
        Object [] objectA = new Object [] {
                A0,
                A1,
                A2,
                A3, };

        return UnmodifiableLists.toUnmodifiableList( objectA );
    }

}
