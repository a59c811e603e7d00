/*
 * Empty abstract base class with nothing declared inside it.
 */
package zalbevio;

public abstract class PortfolioMetricBase  { }
