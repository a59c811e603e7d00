/*
 * An order-type drop-down whose key is the selected option's order type code; lookup scans the
 * items for the first option with that code.
 */
package app.closeall;

import android.view.View;

import java.util.ArrayList;

import orders.OrderType;

import app.shared.activity.orders.OrderEntryBase;
import app.shared.activity.orders.OrderTypeDropDown;
import app.shared.activity.orders.OrderViewHost;

public class PositionSelectField extends OrderTypeDropDown implements RuleGroup {
    public PositionSelectField(OrderViewHost host, ArrayList options, View validationRender, int dropDownID, int spinnerId, int labelId, OrderEntryBase.ValueChangeListener valueChangeListener) {
        super(host, options, validationRender, dropDownID, spinnerId, labelId, valueChangeListener);
    }

    @Override
    public int getHintText() {
        return 0;
    }

    @Override
    public String getValueKey() {
        // Throws NullPointerException when nothing is selected.
        return getSelectedValue().getOrderType().getCode();
    }

    @Override
    public OrderType lookup(String name) {
        for (Object option : getItems()) {
            // equals is called on the item's code, so a null name simply matches nothing, while an
            // item with a null code would throw here.
            if (((OrderType) option).getOrderType().getCode().equals(name)) {
                return (OrderType) option;
            }
        }
        // Reached only when no option's code matches.
        return null;
    }
}
