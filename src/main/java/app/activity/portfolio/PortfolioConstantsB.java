/*
 * Declares an empty final class with no fields or methods.
 */
package app.activity.portfolio;

public final class PortfolioConstantsB {}
