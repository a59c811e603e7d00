/*
 * Drives an on/off switch for an attached order and the panel beneath it, with an
 * AttachOrderDisplayStatus as the current value. Incoming order data becomes a status through the
 * subclass's resolveStatus. applyStatus stores that status and mirrors it on the switch, and an
 * attached status also expands the linked AttachExpandController. Header taps are forwarded to the
 * switch. Its checked-change listener rewrites the stored status in place, and its click listener
 * reports the new checked state. The read-only state decides whether the panel is shown.
 */
package app.shared.activity.orders;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import orders.AttachOrderDisplayStatus;
import orders.OrderDisplayModel;
import orders.OrderRulesType;

public abstract class AttachSwitchController extends AttachController {

    public final AttachExpandController expandController;
    public final SwitchCompat switchView;
    public final View panelView;

    public AttachSwitchController(View parent, int buttonViewId, View panelView, AttachExpandController expandController,
                                  Activity activity, ValueChangeListener listener, DropDownOrderEntry parentDropDown) {

        super(parent, activity, listener, parentDropDown);
        this.expandController = expandController;
        switchView = parent.findViewById(buttonViewId);
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // This changes the stored status object itself rather than replacing the value. It
            // also runs when applyStatus or markSelected call setChecked and the checked state
            // actually changes.
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ((AttachOrderDisplayStatus) getCurrentValue()).setStatus(isChecked
                        ? AttachOrderDisplayStatus.Status.ATTACHED_ORDER
                        : AttachOrderDisplayStatus.Status.DISPLAYED_CONTROLS);
            }
        });
        switchView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                getListener().onValueChange(AttachSwitchController.this, getSwitch().isChecked());
            }
        });
        parent.setOnClickListener(new View.OnClickListener() { // header click events marshalled to button
            @Override public void onClick(View view) {
                // performClick toggles the switch and runs its click listener, so a header tap
                // behaves exactly like a tap on the switch.
                getSwitch().performClick();
            }
        });
        this.panelView = panelView;
        // Starting from HIDDEN_CONTROLS means getSelectedValue has a status object before any
        // order data arrives.
        applyStatus(new AttachOrderDisplayStatus(AttachOrderDisplayStatus.Status.HIDDEN_CONTROLS, null));
    }

    @Override public void applyValue(Object value) {
        super.applyValue(value);
        Object orderDisplayValue = resolveStatus((OrderDisplayModel)value);
        // A String is parsed and a status object is used as is; any other result, null included,
        // becomes null.
        AttachOrderDisplayStatus status = orderDisplayValue instanceof String
                ? AttachOrderDisplayStatus.parse((String)orderDisplayValue)
                : orderDisplayValue instanceof AttachOrderDisplayStatus
                ? (AttachOrderDisplayStatus)orderDisplayValue : null;
        // A null status is applied only when the control is inactive, and applyStatus turns it
        // into HIDDEN_CONTROLS; an active control keeps its current status.
        if (status != null || !isActive()) {
            applyStatus(status);
            if (status != null && status.getStatus().attachOrderExpanded())
                expandController.setExpanded(true);
        }
    }

    @Override public boolean isTypeAllowed(OrderRulesType type) {
        return type != OrderRulesType.ON_RESUME && !OrderRulesType.priceCapChange(type);
    }

    public abstract Object resolveStatus(OrderDisplayModel value);

    public String statusText(AttachOrderDisplayStatus value) {
        return value.toString();
    }

	@Override public AttachOrderDisplayStatus getSelectedValue() {
		return (AttachOrderDisplayStatus) getCurrentValue();
	}

	@Override public String formatValue(Object value) {
		return statusText((AttachOrderDisplayStatus)value);
	}

    public SwitchCompat getSwitch() {
        return switchView;
    }

    public boolean isSwitchChecked() {
        return switchView.isChecked();
    }

    public void applyStatus(AttachOrderDisplayStatus status) {
        if (status == null)
            status = new AttachOrderDisplayStatus(AttachOrderDisplayStatus.Status.HIDDEN_CONTROLS, null);
        super.setValue(status);
        switchView.setChecked(status.getStatus().attachOrderExpanded());
    }

	@Override public void markSelected(boolean selected) {
		super.markSelected(selected);
		AttachOrderDisplayStatus status = getSelectedValue();
		// Unchecking first lets the checked-change listener run; HIDDEN_CONTROLS is set
		// afterwards, so it is the status that stays and gets reapplied.
		if (status.getStatus() == AttachOrderDisplayStatus.Status.ATTACHED_ORDER) {
			switchView.setChecked(false);
			status.setStatus(AttachOrderDisplayStatus.Status.HIDDEN_CONTROLS);
			applyStatus(status);
		}
	}

	@Override public void reset() {
		super.reset();
		// The control stays read-only only if it already was and the expand controller is
		// expanded; otherwise it becomes editable and the panel is hidden.
		setReadOnly(isReadOnly() && expandController.isExpanded());
	}

    @Override public void setReadOnly(boolean value) {
        super.setReadOnly(value);
        // The panel is visible while read-only and removed from layout otherwise.
        panelView.setVisibility(value ? View.VISIBLE : View.GONE);
    }

	@Override public void setValue(Object value) {
		applyStatus((AttachOrderDisplayStatus)value);
	}
}
