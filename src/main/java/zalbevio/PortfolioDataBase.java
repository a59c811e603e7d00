/*
 * Empty abstract base class declaring no fields or methods.
 */
package zalbevio;

public abstract class PortfolioDataBase  { }
