/*
 * Declares an empty abstract class with no fields or methods.
 */
package app.shared.chart;

public abstract class ChartIndicatorBase {
}
