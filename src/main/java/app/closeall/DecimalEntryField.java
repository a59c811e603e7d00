/*
 * Adapts a decimal number dialog to the RuleGroup contract used by the other fields in this
 * package. getValueKey turns the current selection into text with formatValue, and lookup turns
 * such text back into a Double with parseValue, so a saved key round-trips through the same
 * formatter pair.
 */
package app.closeall;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import app.shared.activity.orders.OrderEntryBase;
import app.shared.activity.orders.OrderEntryDataHolder;
import app.wheel.DecimalEntryDialog;

public abstract class DecimalEntryField extends DecimalEntryDialog implements RuleGroup {

    public DecimalEntryField(ViewGroup root,
                             OrderEntryDataHolder dataHolder,
                             Activity activity,
                             ArrayList actions,
                             View rootView,
                             int dialogTitleStringId,
                             int textEditViewId,
                             int suggestedMinimumMessageStringId,
                             int suggestedMaximumMessageStringId,
                             int minusButtonId,
                             int plusButtonId,
                             OrderEntryBase.ValueChangeListener listener) {
        super(root, dataHolder, activity, actions, rootView,
                dialogTitleStringId, textEditViewId, suggestedMinimumMessageStringId,
                suggestedMaximumMessageStringId, minusButtonId, plusButtonId, listener);
    }

    @Override
    public Double lookup(String value) {
        return parseValue(value);
    }

    @Override
    public String getValueKey() {
        // The cast assumes the selection is a Double or null; what formatValue returns for null is
        // left to the superclass.
        return formatValue((Double) getSelectedValue());
    }

    @Override
    public int getHintText() {
        // Android never assigns 0 as a resource id, so this names no hint resource.
        return 0;
    }
}
