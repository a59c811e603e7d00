/*
 * A ControlProvider that also supplies a portfolio as a TagSet.
 */
package control;

import portfolio.TagSet;

public interface PortfolioSource extends ControlProvider {
    TagSet getPortfolio();
}
