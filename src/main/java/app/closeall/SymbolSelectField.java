/*
 * A symbol drop-down whose items are FilledPair values holding a key first and display text
 * second. getValueKey and lookup work on the first element, while formatValue and parseValue work
 * on the second, so saved keys and typed text are matched separately. findItemByName builds a
 * fresh pair from a name instead of searching the list.
 */
package app.closeall;

import android.view.View;

import java.util.List;

import res.ViewIds;
import app.shared.activity.orders.DropDownOrderEntry;
import app.shared.activity.orders.OrderEntryBase;
import app.shared.activity.orders.OrderViewHost;

import text.CoreUtils;

import utils.FilledPair;

public class SymbolSelectField extends DropDownOrderEntry implements RuleGroup {
    public SymbolSelectField(OrderViewHost host, List symbolList, View validationRender, OrderEntryBase.ValueChangeListener valueChangeListener) {
        super(host, symbolList, validationRender, ViewIds.dropdown, ViewIds.value_input, ViewIds.dropdown_label, valueChangeListener);
    }

    public int getValidationMessageId() {
        return ViewIds.validation_message;
    }

    /**
     * A no-op, so values pushed through applyValue leave the field unchanged.
     */
    @Override
    public void applyValue(Object value) {
    }

    @Override
    public int getHintText() {
        return 0;
    }

    @Override
    public String getValueKey() {
        // Throws NullPointerException when nothing is selected.
        return (String) ((FilledPair) getSelectedValue()).getFirst();
    }

    @Override
    public FilledPair findItemByName(String name) {
        // Does not consult the item list; the returned pair has the name in both slots, so its key
        // and display text are the same.
        return new FilledPair(name, name);
    }

    @Override
    public String formatValue(Object value) {
        return symbolText((FilledPair) value);
    }

    public String symbolText(FilledPair filledPair) {
        // A null pair throws here, so formatValue(null) fails as well.
        return (String) filledPair.getSecond();
    }

    @Override
    public FilledPair parseValue(String text) {
        // Null or empty text returns null without scanning the list.
        if (CoreUtils.isNotEmpty(text)) {
            for (FilledPair listItem : (List<FilledPair>) getItems()) {
                // Matches on the display text (second element); the first matching item wins.
                if (CoreUtils.stringsEqual(text, (String) listItem.getSecond())) {
                    return listItem;
                }
            }
        }
        return null;
    }

    @Override
    public FilledPair lookup(String value) {
        if (CoreUtils.isNotEmpty(value)) {
            for (FilledPair listItem : (List<FilledPair>) getItems()) {
                // Matches on the key (first element), the value that getValueKey produces.
                if (CoreUtils.stringsEqual(value, (String) listItem.getFirst())) {
                    return listItem;
                }
            }
        }
        return null;
    }
}
