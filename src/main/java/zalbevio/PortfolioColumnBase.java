/*
 * Empty abstract base with no members or behaviour of its own.
 */
package zalbevio;

public abstract class PortfolioColumnBase  { }
