/*
 * Gathers seven arguments into an array and hands it to UnmodifiableLists.toUnmodifiableList,
 * returning that result as a raw List.
 */
package app.activity.contractdetails4.config;

import app.contract2.UnmodifiableLists;
import java.util.List;

public abstract class ObjectListOf7
{

    public static List toList( Object A0,
                               Object A1,
                               Object A2,
                               Object A3,
                               Object A4,
                               Object A5,
                               Object A6 )
    {
        // Array length is exactly seven: A0 sits at index 0 and A6 at index 6; the trailing comma
        // after A6 is legal Java and adds no extra slot.
        Object [] objectA = new Object [] {
                A0,
                A1,
                A2,
                A3,
                A4,
                A5,
                A6, };

        return UnmodifiableLists.toUnmodifiableList( objectA );
    }

}
