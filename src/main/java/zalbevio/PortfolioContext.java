/*
 * Empty abstract type; the factories in PortfolioMessage pass null where one is accepted.
 */
package zalbevio;

public abstract class PortfolioContext  {
}
