/*
 * Empty abstract class with no members, giving subclasses nothing to inherit.
 */
package app.activity.portfolio;

public abstract class PortfolioBase {}
