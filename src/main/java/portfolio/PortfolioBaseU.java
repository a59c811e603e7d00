/*
 * Empty abstract class that declares no fields, constructors or methods.
 */
package portfolio;

public abstract class PortfolioBaseU {
}
