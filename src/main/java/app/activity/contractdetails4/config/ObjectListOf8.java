/*
 * Gathers eight arguments into an array and returns the raw List that
 * UnmodifiableLists.toUnmodifiableList builds from it.
 */
package app.activity.contractdetails4.config;

import app.contract2.UnmodifiableLists;
import java.util.List;

public abstract class ObjectListOf8
{

    public static List toList( Object A0,
                               Object A1,
                               Object A2,
                               Object A3,
                               Object A4,
                               Object A5,
                               Object A6,
                               Object A7 )
    {
        // Each parameter lands at the index matching its suffix, so the array holds eight slots
        // from A0 to A7; the trailing comma adds no ninth element.
        Object [] objectA = new Object [] {
                A0,
                A1,
                A2,
                A3,
                A4,
                A5,
                A6,
                A7, };

        // Whatever the helper does with the array, including any null arguments, decides the
        // returned list.
        return UnmodifiableLists.toUnmodifiableList( objectA );
    }

}
