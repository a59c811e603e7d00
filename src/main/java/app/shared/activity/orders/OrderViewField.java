/*
 * Base for order fields that are only a view and carry no value. Selected, formatted and parsed
 * values are always null, and applying a value does nothing.
 */
package app.shared.activity.orders;

import android.app.Activity;
import android.view.View;

public abstract class OrderViewField extends OrderEntryBase {
    private final View contentView;

    public OrderViewField(View rootView, Activity activity) {
        this(rootView, activity, ValueChangeListener.NONE);
    }

    public OrderViewField(View rootView, Activity activity, ValueChangeListener listener, int labelId, int titleId) {
        // rootView is kept as the content view whose visibility stands for the read-only state.
        super((new OrderViewBuilder()).setActivity(activity).setView(rootView).setLabelId(labelId).setTitleId(titleId).setListener(listener));
        this.contentView = rootView;
    }

    public OrderViewField(View rootView, Activity activity, ValueChangeListener listener) {
        this(rootView, activity, listener, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    public Object getSelectedValue() {
        return null;
    }

    public String formatValue(Object value) {
        return null;
    }

    public Object parseValue(String text) {
        return null;
    }

    public boolean isReadOnly() {
        // Read-only means visible here.
        return this.contentView.getVisibility() == View.VISIBLE;
    }

    public void setReadOnly(boolean readOnly) {
        // isReadOnly reads back the last value set here, unless something else changes the view's
        // visibility; false uses GONE, so the view takes no space.
        this.contentView.setVisibility(readOnly ? View.VISIBLE : View.GONE);
    }

    public void applyToView(Object value) {
    }

    public void applyValue(Object value) {
    }
}
