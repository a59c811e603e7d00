/*
 * A condition-picker row for the alert form: three buttons found in the root layout share one
 * click listener, which asks the host OrderScreen to open its condition picker with a one-letter
 * code. The list-value and selection hooks are left empty, so display updates are routed to
 * onSelected and onValueChanged, and values are parsed and labelled through ConditionType.
 */
package app.alerts;

import alerts.ConditionType;
import android.view.View;
import java.util.ArrayList;
import java.util.List;
import res.ViewIds;
import app.shared.activity.orders.OrderEntryBase;
import app.shared.activity.orders.OrderViewBuilder;
import app.shared.util.BaseUIUtil;

public class ChoiceRow
extends OrderEntryBase {
	public final View buttonA;
	public final View buttonN;
	public OrderScreen host2;
	public final View buttonO;

	public ChoiceRow(OrderScreen parent_, ArrayList items, View rootLayout, int titleTextViewId_) {
		// The builder gets valueViewId -1 and the NONE listener, so the base row is given no value
		// view id and no change callback; clicks go through the buttons below.
		super(new OrderViewBuilder().activity(parent_.getActivity())
						.items(items)
						.rootView(rootLayout)
						.titleViewId(titleTextViewId_)
						.valueViewId(-1)
						.listener(OrderEntryBase.ValueChangeListener.NONE));
		host2 = parent_;
		// Opens the condition picker for the pressed button
		View.OnClickListener listener_ = new View.OnClickListener() {
			@Override
			public void onClick(View view_) {
				// Pressing buttonN passes "a", buttonO passes "o", and any other view (here
				// buttonA) passes "n".
				ChoiceRow.this.openConditionSelect(view_ == ChoiceRow.this.buttonN ? "a" : view_ == ChoiceRow.this.buttonO ? "o" : "n");
			}
		};
		// The three views must exist in rootLayout under these ids; a missing id would make
		// setOnClickListener throw.
		buttonA = rootLayout.findViewById(ViewIds.conditionButtonA);
		buttonA.setOnClickListener(listener_);
		buttonO = rootLayout.findViewById(ViewIds.conditionButtonO);
		buttonO.setOnClickListener(listener_);
		buttonN = rootLayout.findViewById(ViewIds.conditionButtonN);
		buttonN.setOnClickListener(listener_);
	}

	@Override
	public void applyToView(Object value) {
		onSelected((ConditionType) value);
	}

	@Override
	public void applyValue(Object value) {
	}

	public void clear() {
	}

	@Override
	public String formatValue(Object value) {
		return getLabel((ConditionType) value);
	}

	@Override
	public ConditionType getSelectedValue() {
		return null;
	}

	public String getLabel(ConditionType type_) {
		return type_.getLabel();
	}

	public void onSelected(ConditionType type_) {
	}

	public void onValueChanged(ConditionType type_) {
	}

	@Override
	public ConditionType parseValue(String valueString) {
		return ConditionType.fromString(valueString);
	}

	public void setItems(List list_) {
	}

	/**
	 * With true only buttonA is shown and the other two are gone; with false buttonA is gone and
	 * buttonO and buttonN are shown.
	 */
	public void setShowOnlyA(boolean showOnlyA_) {
		BaseUIUtil.setVisibleOrGone(buttonA, showOnlyA_);
		BaseUIUtil.setVisibleOrGone(buttonO, !showOnlyA_);
		BaseUIUtil.setVisibleOrGone(buttonN, !showOnlyA_);
	}

	@Override
	public void updateDisplayText(Object value) {
		onValueChanged((ConditionType) value);
	}

	public final void openConditionSelect(String type_) {
		host2.showConditionSelect(type_);
	}
}
