package app.shared.activity.orders;

import android.view.View;

import java.util.List;

/**
 * Drop-down row of the trailing amount whose items are plain strings (the unit choices); an item is
 * found by its own text.
 */
public abstract class TrailingAmountItemBase extends DropDownOrderEntry {

    public TrailingAmountItemBase(OrderViewHost host, List items, View view, int labelId, int valueId,
                                  int dropDownId, ValueChangeListener listener) {
        super(host, items, view, labelId, valueId, dropDownId, listener);
    }

    @Override
    public Object findItemByName(String name) {
        return getItems().contains(name) ? name : null;
    }
}
