/*
 * Empty abstract base class; it declares nothing to override.
 */
package zalbevio;

public abstract class PortfolioEventBase  { }
