/*
 * Empty abstract base type that declares no members of its own.
 */
package app.shared.chart;

public abstract class ChartComponent {
}
