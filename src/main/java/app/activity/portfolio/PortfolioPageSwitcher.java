/*
 * Declares one callback that switches to a named portfolio page, with a forced flag.
 */
package app.activity.portfolio;

public interface PortfolioPageSwitcher {

    boolean switchToPortfolioPage(PortfolioPageNames page, boolean forced);
}
