package zalbevio;

/**
 * Empty abstract base class offering no behaviour to subclasses.
 */
public abstract class PortfolioViewBase  { }
