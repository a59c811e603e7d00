/*
 * Empty abstract base type with no members, state or behaviour of its own.
 */
package app.activity.portfolio;

public abstract class PortfolioAbstractHelper {
}
