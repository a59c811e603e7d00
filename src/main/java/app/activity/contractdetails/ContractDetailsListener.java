/*
 * Abstract class with an empty body and no declared members.
 */
package app.activity.contractdetails;

public abstract class ContractDetailsListener
{
}
