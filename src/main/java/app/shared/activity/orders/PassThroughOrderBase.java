package app.shared.activity.orders;

import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.shared.ui.SimpleTextWatcher;
import text.CoreUtils;

/**
 * Order row whose value is the typed text, passed through as it is (see parseValue of the
 * subclasses). When legal strings are given, only those values are allowed.
 */
public abstract class PassThroughOrderBase extends OrderEntryBase {

    public final List legalValues;

    public PassThroughOrderBase(OrderViewHost host, List legalStrings, View view, int buttonResId, int rowId,
                                int inputViewId, ValueChangeListener listener) {
        super(new OrderViewBuilder().setActivity(host.getActivity()).setViewHost(host).setView(view)
                .setItems(legalStrings).setLabelId(inputViewId).setTitleId(buttonResId).setRootId(rowId)
                .setListener(listener));
        legalValues = legalStrings != null ? new ArrayList(legalStrings) : new ArrayList();
        View input = getContentView();
        if (input instanceof TextView) {
            ((TextView) input).addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    onTextEntered(s.toString());
                }
            });
        }
    }

    /** Typed text: parsed, stored and reported when it changes the value. */
    public void onTextEntered(String text) {
        Object value = parseValue(text);
        if (!CoreUtils.objectsEqual(value, getCurrentValue())) {
            setCurrentValue(value);
            setActive(true);
            ValueChangeListener changeListener = getListener();
            if (changeListener != null) {
                changeListener.onValueChange(this, value);
            }
        }
    }

    @Override
    public Object getSelectedValue() {
        return getCurrentValue();
    }

    @Override
    public boolean isValueAllowed(Object value) {
        return legalValues.isEmpty() || value == null || legalValues.contains(value);
    }

    /** Shows the value in the input unless it already shows that text. */
    @Override
    public void applyToView(Object value) {
        View input = getContentView();
        if (input instanceof TextView) {
            String text = value != null ? formatValue(value) : "";
            TextView textView = (TextView) input;
            if (!CoreUtils.stringsEqual(text, textView.getText().toString())) {
                textView.setText(text);
            }
        }
    }
}
