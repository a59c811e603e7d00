package app.shared.chart;

/**
 * Argument type of the ChartTheme(ChartThemeTag) constructor.
 */
public abstract class ChartThemeTag {
}
