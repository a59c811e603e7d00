package app.shared.activity.orders;

import android.view.View;
import android.widget.CompoundButton;

import fix.tag.FixTag;

/**
 * Order row with an on/off switch; its value is a Boolean. The switch is the row's edit view, the
 * value text its title and the optional label its info view (an id of 0 means none).
 */
public abstract class SwitchOrderEntry extends OrderEntryBase {

    public final CompoundButton switchView;
    /** While false, switch changes made in code are not reported to the listener. */
    public boolean listening = true;

    public SwitchOrderEntry(OrderEntryView2 host, View container, int switchId, int valueId, int labelId,
                            ValueChangeListener listener) {
        super(new OrderViewBuilder().setActivity(host.getActivity()).setView(container)
                .setLabelId(switchId).setTitleId(valueId)
                .setInfoId(labelId != 0 ? labelId : Integer.MAX_VALUE)
                .setListener(listener));
        View view = getContentView();
        switchView = view instanceof CompoundButton ? (CompoundButton) view : null;
        if (switchView != null) {
            switchView.setOnCheckedChangeListener((button, checked) -> onSwitchChanged(checked));
        }
    }

    /**
     * A switch row found in the screen by its row id: the title text, the value text (info view)
     * and the switch.
     */
    public SwitchOrderEntry(OrderEntryView2 host, int rowId, int titleId, int valueId, int switchId,
                            ValueChangeListener listener) {
        this(host, host.findViewById(rowId), switchId, titleId, valueId, listener);
    }

    /** A user change: stored as the current value and reported while listening. */
    public void onSwitchChanged(boolean checked) {
        if (listening) {
            setCurrentValue(checked);
            setActive(true);
            ValueChangeListener changeListener = getListener();
            if (changeListener != null) {
                changeListener.onValueChange(this, checked);
            }
        }
    }

    public void stopListening() {
        listening = false;
    }

    public void startListening() {
        listening = true;
    }

    public boolean isVisible() {
        return isVisibleFlag();
    }

    @Override
    public Boolean getSelectedValue() {
        return (Boolean) getCurrentValue();
    }

    /** Sets the switch without reporting it as a user change. */
    @Override
    public void applyToView(Object value) {
        if (switchView != null) {
            boolean wasListening = listening;
            listening = false;
            switchView.setChecked(Boolean.TRUE.equals(value));
            listening = wasListening;
        }
    }

    @Override
    public String formatValue(Object value) {
        return FixTag.formatBoolean((Boolean) value);
    }

    @Override
    public Boolean parseValue(String text) {
        return FixTag.parseBoolean(text);
    }
}
