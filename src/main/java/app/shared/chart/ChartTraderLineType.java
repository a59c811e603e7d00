package app.shared.chart;

/**
 * The kinds of line the chart trader draws over a chart.
 */
public enum ChartTraderLineType {
    /** A working order's price. */
    order,
    /** An order attached to another (profit taker, stop loss). */
    attach_order,
    /** Several orders at one price, drawn as one line. */
    orders_group,
    /** The average price of the position. */
    position,
    /** The price of a price alert. */
    alert,
    /** A price the user picks on the chart. */
    price,
    /** A line being placed for a new order. */
    new_line
}
