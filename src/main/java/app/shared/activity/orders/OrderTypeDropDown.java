package app.shared.activity.orders;

import android.view.View;

import java.util.Comparator;
import java.util.List;

import orders.OrderDisplayModel;
import orders.OrderType;
import orders.OrderTypeToken;
import res.ViewIds;
import text.CoreUtils;

/**
 * Drop-down of order types (OrderType items). Items are matched by their token key.
 */
public abstract class OrderTypeDropDown extends DropDownOrderEntry {

    /** Orders types compare by token key; 0 means the same type. */
    public static final Comparator orderTypeComparator = (first, second) -> {
        String key1 = keyOf((OrderType) first);
        String key2 = keyOf((OrderType) second);
        return key1 == null ? (key2 == null ? 0 : -1) : (key2 == null ? 1 : key1.compareTo(key2));
    };

    public OrderTypeDropDown(OrderViewHost host, List options, View view, int dropDownId, int labelId,
                             int valueId, ValueChangeListener listener) {
        super(host, options, view, dropDownId, labelId, valueId, listener);
    }

    /** The order-type row of the order ticket. */
    public OrderTypeDropDown(OrderViewHost host, List options, View view, ValueChangeListener listener) {
        this(host, options, view, ViewIds.order_type_value, ViewIds.order_type_label, ViewIds.order_type_value,
                listener);
    }

    public static String keyOf(OrderType type) {
        OrderTypeToken token = type != null ? type.getOrderType() : null;
        return token != null ? token.getKey() : null;
    }

    /** The item of the list that is the same type as the given one; null when none is. */
    public static OrderType resolveInList(OrderType type, List types) {
        if (type != null && types != null) {
            for (Object item : types) {
                if (orderTypeComparator.compare(type, item) == 0) {
                    return (OrderType) item;
                }
            }
        }
        return null;
    }

    @Override
    public OrderType getSelectedValue() {
        return (OrderType) super.getSelectedValue();
    }

    @Override
    public Comparator getComparator() {
        return orderTypeComparator;
    }

    public boolean isIbAlgoSelected() {
        OrderType type = getSelectedValue();
        return type != null && type.getOrderType() != null && type.getOrderType().tokenType.isIbAlgo();
    }

    /** Key of the selected type; lookup finds the item by it. */
    public String getValueKey() {
        return keyOf(getSelectedValue());
    }

    public OrderType lookup(String key) {
        for (Object item : getItems()) {
            if (CoreUtils.stringsEqual(keyOf((OrderType) item), key)) {
                return (OrderType) item;
            }
        }
        return null;
    }

    @Override
    public Object findItemByName(String key) {
        return lookup(key);
    }

    @Override
    public OrderType parseValue(String key) {
        return lookup(key);
    }

    @Override
    public String formatValue(Object value) {
        OrderType type = (OrderType) value;
        return type != null && type.getOrderType() != null ? type.getOrderType().getLabel() : null;
    }

    /** Selects the order's type when it is one of the items. */
    @Override
    public void applyValue(Object order) {
        OrderType type = lookup(((OrderDisplayModel) order).getOrderTypeKey());
        if (type != null) {
            setValue(type);
        }
    }
}
