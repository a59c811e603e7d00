/*
 * Declares an empty abstract base type with no fields or methods.
 */
package sab.gt.activity.contractdetails4;

public abstract class ContractDetailsBase
{
}
