/*
 * A drop-down of RoutingSpec options that keys each option by its route's name. getValueKey gives
 * the selected option's route name, and lookup scans the items for that name, so a saved key
 * restores the matching option.
 */
package app.closeall;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import orders.RoutingSpec;

import app.shared.activity.orders.OrderEntryBase;
import app.shared.activity.orders.OrderViewHost;
import app.shared.activity.orders.TimeInForceSelector;

import text.CoreUtils;

public class OrderLegSelectField extends TimeInForceSelector implements RuleGroup {
    public OrderLegSelectField(OrderViewHost host, ArrayList options, View validationRender, int dropDownID, int spinnerId, int labelId, OrderEntryBase.ValueChangeListener valueChangeListener, String initialValue) {
        super(host, options, validationRender, dropDownID, spinnerId, labelId, valueChangeListener, initialValue);
    }

    @Override
    public int getHintText() {
        return 0;
    }

    @Override
    public String getValueKey() {
        // Throws NullPointerException when nothing is selected, because the selection is
        // dereferenced directly.
        return ((RoutingSpec) getSelectedValue()).getRoute().getName();
    }

    @Override
    public RoutingSpec lookup(String name) {
        for (RoutingSpec item : (List<RoutingSpec>) getItems()) {
            // stringsEqual does the name match; if two options share a route name, the first in
            // list order is returned.
            if (CoreUtils.stringsEqual(item.getRoute().getName(), name)) {
                return item;
            }
        }
        // Reached only when no item's route name matches.
        return null;
    }
}
