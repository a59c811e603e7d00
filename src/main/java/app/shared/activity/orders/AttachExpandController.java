/*
 * Tracks whether an attach-order section is expanded, using one shared collapsed status and one
 * shared expanded status alongside a boolean flag. A header click goes through toggleExpanded to
 * applyStatus, which sets the flag and makes the control read-only while collapsed, and then tells
 * the change listener the new state. setValue, setExpanded and the toggle all go through
 * applyStatus, so the flag and the read-only state always change together there.
 */
package app.shared.activity.orders;

import android.app.Activity;
import android.view.View;

import orders.AttachOrderDisplayStatus;
import orders.OrderRulesType;

public abstract class AttachExpandController extends AttachController {

	public AttachOrderDisplayStatus collapsedStatus = new AttachOrderDisplayStatus(AttachOrderDisplayStatus.Status.HIDDEN_CONTROLS, null);
	public AttachOrderDisplayStatus expandedStatus = new AttachOrderDisplayStatus(AttachOrderDisplayStatus.Status.DISPLAYED_CONTROLS, null);
	public boolean expanded;

    public AttachExpandController(View headerView, Activity activity, ValueChangeListener listener, DropDownOrderEntry parentDropDown) {
        super(headerView, activity, listener, parentDropDown);
        headerView.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
            onHeaderClick();
        }});
    }

    @Override public boolean isTypeAllowed(OrderRulesType type) {
        return !OrderRulesType.priceCapChange(type);
    }

    private void onHeaderClick() {
        toggleExpanded();
    }

    /**
     * Applies the opposite of the current status, so a header click expands or collapses.
     */
    public final void toggleExpanded() {
		// The flag is read before applyStatus flips it, so the listener on the next line gets the
		// new value: a collapsed section reports true and an expanded one reports false.
		AttachOrderDisplayStatus status = expanded ? collapsedStatus : expandedStatus;
		applyStatus(status);
		getListener().onValueChange(this, expanded);
    }

	@Override public AttachOrderDisplayStatus getSelectedValue() {
		return expanded ? expandedStatus : collapsedStatus;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void applyStatus(AttachOrderDisplayStatus status) {
		if (status != null) {
			// Only HIDDEN_CONTROLS collapses the section; every other status, ATTACHED_ORDER
			// included, expands it.
			switch (status.getStatus()) {
				case HIDDEN_CONTROLS:
					expanded = false;
					break;
				default:
					expanded = true;
					break;
			}
		} else
			expanded = false;
		setReadOnly(!expanded);
	}

	public void setExpanded(boolean value) {
		applyStatus(value ? expandedStatus : collapsedStatus);
	}

	@Override public void markSelected(boolean selected) {
		super.markSelected(selected);
		// Selecting forces the flag to false and deselecting leaves it unchanged; the read-only
		// state is not touched here.
		expanded = !selected & expanded; // only collapse, not expand
	}

	@Override public boolean isActive() {
		return false;
	}

	@Override public void setValue(Object value) {
		applyStatus((AttachOrderDisplayStatus)value);
	}
}
