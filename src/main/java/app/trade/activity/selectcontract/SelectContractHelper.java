/*
 * Declares an empty abstract class with no fields or methods.
 */
package app.trade.activity.selectcontract;

public abstract class SelectContractHelper
{
}
