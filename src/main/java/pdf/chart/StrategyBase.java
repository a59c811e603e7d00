/*
 * Empty abstract base type for strategies that declares no members.
 */
package pdf.chart;

public abstract class StrategyBase {
}
