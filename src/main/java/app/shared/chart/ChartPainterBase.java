/*
 * Empty abstract base class; it defines no state or behavior.
 */
package app.shared.chart;

public abstract class ChartPainterBase {}
