/*
 * Declares an empty abstract class with no fields, methods or constructors.
 */
package app.activity.contractdetails;

public abstract class ContractDetailsStub12 { }
