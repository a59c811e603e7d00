/*
 * Declares an empty abstract class with no members or behaviour.
 */
package app.activity.contractdetails2;

public abstract class EmptyPositionsBase {}
