/*
 * Empty abstract type accepted by the longer PortfolioMessageParams constructor.
 */
package zalbevio;

public abstract class PortfolioExtras  {
}
