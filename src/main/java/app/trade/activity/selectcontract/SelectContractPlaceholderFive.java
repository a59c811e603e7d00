/*
 * Declares an empty abstract class that has no members at all.
 */
package app.trade.activity.selectcontract;

public abstract class SelectContractPlaceholderFive
{
}
