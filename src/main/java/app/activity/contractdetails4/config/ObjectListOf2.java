/*
 * Packs two arguments, in parameter order, into an array and returns the list
 * UnmodifiableLists.toUnmodifiableList produces from that array.
 */
package app.activity.contractdetails4.config;

import app.contract2.UnmodifiableLists;
import java.util.List;

public abstract class ObjectListOf2
{

    public static List toList( Object A0,
                               Object A1 )
    {
        Object [] objectA = new Object [] {
                A0,
                A1, };

        return UnmodifiableLists.toUnmodifiableList( objectA );
    }

}
