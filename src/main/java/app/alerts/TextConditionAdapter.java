/*
 * Binds one EditText, the field's content view, to OrderEntryBase as a string-valued entry. Text
 * passes through unchanged in both directions. Every edit is reported to the value-change listener
 * with the new text. Each refresh marks the field modified when its text differs from the current
 * value. Applying a value disables the field and makes it unfocusable while isActiveSelected is
 * true.
 */
package app.alerts;

import android.app.Activity;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import app.shared.activity.orders.OrderEntryBase;
import app.shared.activity.orders.OrderViewBuilder;
import app.shared.ui.SimpleTextWatcher;
import app.shared.util.BaseUIUtil;

import java.util.List;

public abstract class TextConditionAdapter extends OrderEntryBase {

    public TextConditionAdapter(Activity activity, View view, int labelId, int titleId, OrderEntryBase.ValueChangeListener listener) {
        super(new OrderViewBuilder().setActivity(activity)
                .setView(view).setLabelId(labelId).setTitleId(titleId).setListener(listener));
    }

    /**
     * getContentView must return an EditText or this cast throws ClassCastException.
     */
    public final EditText getEditText() {
        return (EditText) getContentView();
    }
    @Override
    public String parseValue(String value) {
        return value;
    }
    public String formatText(String value) {
        return value;
    }
    @Override
    public String getSelectedValue() {
        return getEditText().getText().toString();
    }
    /**
     * Enabled and focusable are set before the text. setText fires the watcher added in populate,
     * so values applied in code are reported to the listener as well.
     */
    public void applyText(String value) {
        getEditText().setEnabled(!isActiveSelected());
        getEditText().setFocusable(!isActiveSelected());
        getEditText().setText(value);
    }
    /** Whether the text differs from the value last set on the field (the field is then shown bold). */
    public boolean isModified() {
        // A null current value compares as the empty string, so an empty field with no value
        // counts as unmodified. Example: a current value of 5 against the text "5" compares "5"
        // with "5", giving false.
        Object current = getCurrentValue();
        return !getSelectedValue().equals(current == null ? "" : current.toString());
    }
    @Override
    public String formatValue(Object value) {
        return formatText((String) value);
    }
    @Override
    public void populate(Activity activity, List items) {
        super.populate(activity, items);
        // Reports every text change to the listener with the field's full new text.
        getEditText().addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                getListenerOf(TextConditionAdapter.this).onValueChange(TextConditionAdapter.this, editable.toString());
            }
        });
    }
    @Override
    public void onRefresh() {
        super.onRefresh();
        BaseUIUtil.markModified(this.getEditText(), this.isModified());
    }
    @Override
    public void applyToView(Object value) {
        applyText((String) value);
    }
    @Override
    public void setDisplayString(String value) {
        applyText(value);
    }

    /**
     * Static accessor that lets the anonymous watcher reach getListener.
     */
    public static OrderEntryBase.ValueChangeListener getListenerOf(TextConditionAdapter textConditionAdapter) {
        return textConditionAdapter.getListener();
    }
}
