/*
 * Declares an empty abstract class with no members or behavior.
 */
package sab.gt.activity.lorvavia.debitcard;

public abstract class DebitCardBaseJ
{
}
