/*
 * Unit drop-down beside the trailing amount, offering amt and %. Values are plain strings passed
 * through unchanged, and its host controller supplies a shared touch padding rect.
 */
package app.shared.activity.orders;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import orders.OrderDisplayModel;
import res.ViewIds;
import text.CoreUtils;

public abstract class TrailingAmountUnitItem extends TrailingAmountItemBase {

    /**
     * Touch padding with a left edge of -5; the other edges come from
     * DropDownOrderEntry.TOUCH_BOUNDS.
     */
    public static final Rect PADDING_RECT = new Rect(-5, DropDownOrderEntry.TOUCH_BOUNDS.top, DropDownOrderEntry.TOUCH_BOUNDS.right, DropDownOrderEntry.TOUCH_BOUNDS.bottom);
    public static final List UNIT_OPTIONS = Arrays.asList(new String[]{"amt", "%"});
    public final OrderEntryDataHolder holder;

    public TrailingAmountUnitItem(OrderEntryCallbacks entry, OrderEntryBase.ValueChangeListener listener, OrderEntryDataHolder dataHolder) {
        // Arrays.asList is fixed-size, so each item gets its own resizable copy of the options.
        super(entry, new ArrayList<>(UNIT_OPTIONS), entry.findViewById(ViewIds.trailing_amount_row), ViewIds.trailing_unit_label, ViewIds.trailing_unit_value, ViewIds.trailing_unit_dropdown, listener);
        this.holder = dataHolder;
    }

    public static Rect getPaddingRect() {
        return PADDING_RECT;
    }

    @Override
    public String parseValue(String value) {
        return value;
    }

    @Override
    public String formatValue(Object value) {
        String textValue = (String) value;
        return formatUnit(textValue);
    }

    public String formatUnit(String value) {
        return value;
    }

    @Override
    public void applyValue(Object displayOrder) {
        Object adjustedPrice = ((OrderDisplayModel) displayOrder).getFillPrice();
        String price = (adjustedPrice == null) ? "" : adjustedPrice.toString();
        // A null or empty fill price selects amt, but the text view is still set to the raw
        // string, which may be empty.
        setValue(CoreUtils.isNotEmpty(price) ? price : "amt");
        getValueText().setText(price);
        setVisibleFlag(!holder.hidesPriceItems());
    }

    @Override
    public int getLayoutResId() {
        return ViewIds.trailing_amount_layout;
    }

    @Override
    public DropDownOrderEntry.DropDownHost createHostController(OrderEntryView entry) {
        // Host that supplies PADDING_RECT as its touch padding.
        return new TrailingAmountUnitRectHelper(this, entry);
    }

    @Override
    public void reset() {
        setReadOnly(holder.isAlgoSlotType() && !holder.allowsBypassVerification());
    }

    @Override
    public String toString() {
        return "TrailingAmountUnit[OrderParamItemDropDown]";
    }

}
