/*
 * Declares an empty abstract class that has no fields or methods.
 */
package app.activity.contractdetails2;

public abstract class ContractDetailsBaseA
{
}
