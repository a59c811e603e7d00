/*
 * Tags the special rows of the order entry drop downs: each constant pairs a numeric row id with
 * the display text of the row it marks, taken from order type, time in force or TIF entry labels,
 * and a row's text maps back to its constant.
 */
package app.shared.activity.orders;

import orders.OrderTypeToken;
import orders.TimeInForce;

import text.CoreUtils;

/**
 * Row types of the order entry drop downs, matched by display string.<br>
 *
 */
enum DropDownRowType {

    // @formatter:off
    NORMAL          (0, ""),
    IBOT_KEY        (1, OrderTypeToken.IBOT_KEY.getLabel()),
    TIF_ORTH        (2, TimeInForce.ORTH.getDisplayName()),
    EDIT_PRESET     (3, OrderTypeToken.EDIT_PRESET.getLabel()),
    DECISION_MAKER  (4, TifDropDownEntry.emptyValue.getName()),
    MIDPRICE        (5, OrderTypeToken.MIDPRICE.getLabel()),
    TIF_USE_ALGO    (6, TimeInForce.USE_ALGO.getDisplayName()),
    ORDER_TYPE_IBALGO(7, OrderTypeToken.IBALGO.getLabel()),
    // @formatter:on
    ;

    private final String displayText;
    private final int rowId;

    private DropDownRowType(int id, String text) {
        rowId = id;
        displayText = text;
    }

    /**
     * Scans in declaration order, so when two constants share a display string the earlier one
     * wins; unmatched text falls back to NORMAL.
     */
    public static DropDownRowType getByDisplayName(String displayName) {
        for (DropDownRowType type : values()) {
            if (CoreUtils.stringsEqual(type.displayString(), displayName)) {
                return type;
            }
        }
        return NORMAL;
    }

    public String displayString() {
        return displayText;
    }

    public int id() {
        return rowId;
    }
}
