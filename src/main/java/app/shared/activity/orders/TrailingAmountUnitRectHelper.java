/*
 * Drop-down host for TrailingAmountUnitItem that returns the item's shared PADDING_RECT as touch
 * padding.
 */
package app.shared.activity.orders;

import android.graphics.Rect;

public class TrailingAmountUnitRectHelper extends DropDownOrderEntry.DropDownHost {
    public final TrailingAmountUnitItem owner;

    public TrailingAmountUnitRectHelper(TrailingAmountUnitItem owner, OrderEntryView entry) {
        // The base is an inner class whose enclosing instance is the owner.
        owner.super(entry);
        this.owner = owner;
    }

    @Override
    public Rect getPaddingRect() {
        return TrailingAmountUnitItem.getPaddingRect();
    }
}
