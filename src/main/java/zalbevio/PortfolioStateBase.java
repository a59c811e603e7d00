/*
 * Empty abstract base class without fields, constructors or methods.
 */
package zalbevio;

public abstract class PortfolioStateBase  { }
