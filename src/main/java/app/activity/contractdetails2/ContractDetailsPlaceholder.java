/*
 * Empty abstract class with no members, state or behavior.
 */
package app.activity.contractdetails2;

public abstract class ContractDetailsPlaceholder {
}
