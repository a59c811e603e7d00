/*
 * Declares an empty abstract class that serves only as a type.
 */
package sab.gt.activity.lorvavia.debitcard;

public abstract class DebitCardMarkerB {}
