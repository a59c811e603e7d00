package orders.list;

import alerts.Alert;

import android.graphics.Color;

import colors.ColorPalette;

import fix.tag.FieldTags;

import orders.OrderRecord2;

import text.CoreUtils;

/**
 * An order row whose record is also an Alert. The cast fails if a record of another kind is
 * passed.
 */
public class LiveOrder extends OrderRow {

    public final Alert alert;

    public LiveOrder(OrderRecord2 order, OrderRow oldRow) {
        super(order, oldRow);
        alert = (Alert) order;
    }

    /** A placeholder (auxiliary) row: it carries no alert record. */
    public boolean isAuxiliary() {
        return alert == null;
    }

    public Alert getLiveOrder() {
        return alert;
    }

    public Long getRawId() {
        // Assumes order ids for alerts are Longs.
        return alert.getOrderId();
    }

    public String getNegationPrefix() {
        Boolean negated = alert.getNegated();
        return negated != null && negated.booleanValue() ? "!" : "";
    }

    public String getTicker() {
        return alert.getTicker();
    }

    /**
     * The condition badge's background (ConditionTable): the alert's BG_COLOR as the alert panel paints it
     * (ColorPalette.parseColor; the palette's default gray when none was sent).
     */
    public int getBadgeBackgroundColor() {
        return ColorPalette.parseColor(alert != null ? FieldTags.BG_COLOR.getString(alert.getMessage()) : null);
    }

    /** The badge's text color: the alert's FG_COLOR when sent, else white on the badge background. */
    public int getBadgeTextColor() {
        String color = alert != null ? FieldTags.FG_COLOR.getString(alert.getMessage()) : null;
        return CoreUtils.isEmpty(color) ? Color.WHITE : ColorPalette.parseColor(color);
    }
}
