package app.shared.chart;

import android.graphics.Color;

import control.SecurityEventType;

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
    new_line;

    /**
     * Colour of the line and its price tag: the theme's buy / sell colours (the ones the Buy and
     * Sell buttons of a line use) by the line's side; a line without a side takes the price line colour.
     */
    public int getBgColor(ChartTheme theme, ChartTraderLine line) {
        SecurityEventType side = line.getSide();
        if (side == SecurityEventType.BUY) {
            return theme.getTooltipTextSize();
        }
        if (side == SecurityEventType.SELL) {
            return theme.getBadgeColor();
        }
        return theme.getPriceLineColor();
    }

    /** Colour of the texts drawn on the line's tags: white, as on the Buy and Sell buttons. */
    public int getFgColor(ChartTheme theme, ChartTraderLine line) {
        return Color.WHITE;
    }

    /**
     * Whether the price tag is drawn: always, except for a group of orders, whose single price is
     * shown only while the line is focused, touched or dragged.
     */
    public boolean paintPrice(boolean active) {
        return active || this != orders_group;
    }
}
