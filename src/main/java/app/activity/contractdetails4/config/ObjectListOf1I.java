/*
 * Wraps one argument in a single-element array and returns what
 * UnmodifiableLists.toUnmodifiableList builds from it.
 */
package app.activity.contractdetails4.config;

import app.contract2.UnmodifiableLists;
import java.util.List;

public abstract class ObjectListOf1I
{

    public static List toList( Object A0 )
    {
        Object [] objectA = new Object [] {
                A0, };

        return UnmodifiableLists.toUnmodifiableList( objectA );
    }

}
