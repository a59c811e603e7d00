/*
 * A spinner-backed order-entry field that keeps a list of candidate values in items2, mirrors it
 * into an ArrayAdapter and reports user selections to the builder's listener. populate() must run
 * first, because it creates the adapter and installs the selection listener that refreshItems,
 * onRefresh, applyToView and getView rely on. refreshItems rebuilds the adapter from a new list,
 * keeping the previous selection when it still matches and otherwise falling back to the first
 * entry. A user pick that changes selectedValue notifies the listener, and an
 * ExtendedValueChangeListener also receives the previous value.
 */
package app.shared.activity.orders;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import res.LayoutIds;
import res.ViewIds;
import utils.MessageUtils;

public abstract class OrderParamItemSpinner extends OrderEntryBase {
    public List items2;
    public Object selectedValue;
    public ArrayAdapter adapter;

    public OrderParamItemSpinner(Activity activity, ArrayList items, View viewItem, int valueId, int labelId, ValueChangeListener listener) {
        super(new OrderViewBuilder().setActivity(activity).setView(viewItem).setLabelId(valueId).setTitleId(labelId).setListener(listener).setItems(items));
    }

    /**
     * A null list is ignored, so the previous items2 stays in place.
     */
    public void setItems(List list) {
        if (list != null) {
            this.items2 = list;
        }
    }

    public boolean containsItem(Object currentValue) {
        return this.items2.contains(currentValue);
    }

    public List getItemList() {
        return this.items2;
    }

    public final Spinner findSpinner() {
        return (Spinner) getContentView();
    }

    @Override
    public Object getSelectedValue() {
        // In edit mode the stored current value wins over whatever the spinner widget shows.
        if (isEditMode()) {
            return getCurrentValue();
        }
        Object selectedItem = findSpinner().getSelectedItem();
        // A String entry is turned back into a typed value with parseValue before it is returned,
        // and is also logged as an error.
        if (selectedItem instanceof String) {
            selectedItem = parseValue((String) selectedItem);
            MessageUtils.logError(String.format("OrderParamItemSpinner.getValue: spinner contains String type value '%s'", new Object[]{selectedItem}));
        }
        return selectedItem;
    }

    public void refreshItems(List items) {
        setItems(items);
        // The old selection has to be read before clear(), because clearing the adapter also drops
        // the spinner's selected item.
        Object currentValue = findSpinner().getSelectedItem();
        // Change notification is turned off so each add() does not redraw the list; a single
        // notifyDataSetChanged() at the end publishes the rebuilt contents.
        this.adapter.setNotifyOnChange(false);
        this.adapter.clear();
        if (!(this.items2 == null || this.items2.isEmpty())) {
            boolean selectNewValue = false;
            for (Object next : this.items2) {
                String text1 = formatValue(next);
                this.adapter.add(next);
                // Only the first item that equals the previous selection, or whose formatted text
                // equals it, counts as a match.
                if (!selectNewValue && currentValue != null && (currentValue.equals(next) || text1.equals(currentValue))) {
                    selectNewValue = true;
                    updateDisplayText(next);
                }
            }
            // For example, with items [A, B] and B previously selected, B stays selected; if C was
            // selected and is no longer listed, A at position 0 becomes the selection.
            if (selectNewValue && currentValue != null) {
                this.selectedValue = currentValue;
                updateDisplayText(this.selectedValue);
                findSpinner().setSelection(this.adapter.getPosition(this.selectedValue));
            } else if (this.adapter.getCount() > 0) {
                this.selectedValue = this.adapter.getItem(0);
                updateDisplayText(this.selectedValue);
                findSpinner().setSelection(0);
            } else {
                this.selectedValue = null;
            }
        }
        // The field is shown only when there are at least two choices; with zero or one entry it
        // is hidden.
        setVisibleFlag(this.adapter.getCount() > 1);
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void populate(Activity activity, List items) {
        super.populate(activity, items);
        this.items2 = items;
        // The adapter gets a copy of the list, so adapter.clear() in refreshItems does not empty
        // items2 itself.
        this.adapter = createAdapter(activity, new ArrayList(items));
        findSpinner().setAdapter(this.adapter);
        findSpinner().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView adapterView, View view, int position, long id) {
                Object item = adapterView.getItemAtPosition(position);
                if (OrderParamItemSpinner.this.getValueText() != null) {
                    OrderParamItemSpinner.this.getValueText().setText(OrderParamItemSpinner.this.formatValue(item));
                }
                // The listener fires only when the picked item differs from selectedValue. Because
                // applyToView sets selectedValue before calling setSelection, selections made in
                // code do not call the listener back.
                if (OrderParamItemSpinner.this.selectedValue == null || !OrderParamItemSpinner.this.selectedValue.equals(item)) {
                    Object prevValue = OrderParamItemSpinner.this.selectedValue;
                    OrderParamItemSpinner.this.selectedValue = item;
                    ValueChangeListener listener = OrderParamItemSpinner.this.getListener();
                    if (listener instanceof ExtendedValueChangeListener) {
                        ((ExtendedValueChangeListener) listener).onValueChangeDetailed(OrderParamItemSpinner.this, item, prevValue);
                    } else {
                        listener.onValueChange(OrderParamItemSpinner.this, item);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView parent) {
            }
        });
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void applyToView(Object value) {
        int selectedPosition = findSpinner().getSelectedItemPosition();
        this.selectedValue = value;
        // A value the adapter does not hold gives -1, so selectedValue is updated but the spinner
        // keeps its current position.
        int position = value == null ? -1 : this.adapter.getPosition(value);
        if (position >= 0 && position != selectedPosition) {
            findSpinner().setSelection(position);
        }
    }

    @Override
    public void setValue(Object value) {
        if (this.items2 == null) {
            this.items2 = new ArrayList();
        }
        // An unknown non-null value is added to items2 so that later containsItem checks pass. The
        // adapter only sees it after the next refreshItems.
        if (!(value == null || containsItem(value))) {
            this.items2.add(value);
        }
        super.setValue(value);
    }

    public abstract ItemAdapter createAdapter(Activity activity, List list);

    public abstract class ItemAdapter extends ArrayAdapter {
        public ItemAdapter(Context context, int resource, int textViewResourceId, List objects) {
            // A text view id of 0 falls back to the default spinner item text view.
            super(context, resource, textViewResourceId == 0 ? ViewIds.spinnerItemText : textViewResourceId, objects);
            setDropDownViewResource(LayoutIds.spinnerDropdownItem);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View convertView2 = super.getView(position, convertView, parent);
            if (convertView2 instanceof TextView) {
                TextView textView = (TextView) convertView2;
                // Style 2 is Typeface.ITALIC and 0 is Typeface.NORMAL, so an active selection is
                // drawn in italics.
                textView.setTypeface(Typeface.create(textView.getTypeface(), OrderParamItemSpinner.this.isActiveSelected() ? 2 : 0));
                // The collapsed spinner always shows the formatted selected value, whatever
                // position it is asked to draw.
                textView.setText(OrderParamItemSpinner.this.formatValue(OrderParamItemSpinner.this.getSelectedValue()));
            }
            return convertView2;
        }
    }
}
