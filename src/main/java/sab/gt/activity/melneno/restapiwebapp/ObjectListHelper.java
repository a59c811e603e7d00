/*
 * Wraps one object, which may be null, in a single-element unmodifiable list built from a one-item
 * array.
 */
package sab.gt.activity.melneno.restapiwebapp;

import java.util.List;

import app.contract2.UnmodifiableLists;

public abstract class ObjectListHelper {

	public static List asList( Object singleObj )
	{
		return UnmodifiableLists.toUnmodifiableList( new Object[]{ singleObj } );
	}
}
