/*
 * Empty abstract class in this package, with no fields or methods.
 */
package app.activity.contractdetails2;

public abstract class ContractDetailsBaseI1 {
}
