/*
 * Defines three distinct Symbol sentinels, NULL, UNINITIALIZED and DONE, meant to be compared by
 * identity with stored values.
 */
package app.flow;

import kotlinx.coroutines.internal.Symbol;

public abstract class Markers {

   public static final Symbol NULL_MARKER = new Symbol("NULL");

   public static final Symbol UNINITIALIZED_MARKER = new Symbol("UNINITIALIZED");

   public static final Symbol DONE_MARKER = new Symbol("DONE");
}
