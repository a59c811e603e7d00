/*
 * Declares an empty abstract class with no fields or methods.
 */
package sab.gt.activity.contractdetails4;

public abstract class ContractDetailsBase2
{
}
