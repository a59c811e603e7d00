/*
 * Declares an empty abstract class with no fields or methods.
 */
package app.activity.portfolio;

public abstract class PortfolioBaseMarkerD {}
