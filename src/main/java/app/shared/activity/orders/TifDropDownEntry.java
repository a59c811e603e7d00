/*
 * Drop-down of decision makers, bound to the decision_maker views. Values come from the
 * DecisionMakers singleton: a string algo value is looked up by name; otherwise the singleton's
 * current selection is used. Items are drawn by DecisionMakerAdapter, which gives decision-maker
 * rows a fixed label and reloads the drop-down items when one is clicked.
 */
package app.shared.activity.orders;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.compat.AndroidResources;

import java.util.ArrayList;
import java.util.List;

import orders.DecisionMakers;
import orders.OrderDisplayModel;

import res.LayoutIds;
import res.StringIds2;
import res.ViewIds;

import utils.MessageUtils;

abstract public class TifDropDownEntry extends DropDownOrderEntry {

	/**
	 * Entry with an empty code and the localized "none" label.
	 */
	public static final DecisionMakers.DecisionMaker emptyValue = new DecisionMakers.DecisionMaker("", AndroidResources.getString(StringIds2.decision_maker_none));

	public TifDropDownEntry(
		OrderViewHost host,
		View parent,
		OrderEntryBase.ValueChangeListener listener) {
		super(host, new ArrayList(), parent, ViewIds.decision_maker_title, ViewIds.decision_maker_value, ViewIds.decision_maker_caption, listener);
	}

	@Override
	public void applyValue(Object value) {
		// A String algo is resolved through the registry; any other value falls back to the
		// registry's selection.
		Object raw = ((OrderDisplayModel)value).getAlgo();
		if (raw instanceof String) {
			setValue(parseValue((String) raw));
		} else {

			DecisionMakers stateManager = DecisionMakers.INSTANCE;
			List items = stateManager.getDecisionMakers();
			DecisionMakers.DecisionMaker next = stateManager.getSelected();

			// With no decision makers loaded the current value is left unchanged; a "none"
			// selection is shown as EMPTY.
			if (!items.isEmpty()) {
				if (DecisionMakers.DecisionMaker.isNone(next)) {
					setValue(DecisionMakers.EMPTY);
				} else {
					setValue(next);
				}
			}
		}
	}

	@Override
	public String formatValue(Object o) {
		DecisionMakers.DecisionMaker value = (DecisionMakers.DecisionMaker) o;
		return toDisplayString(value);
	}

	@Override
	public DropDownItem.DropDownAdapter createDropDownAdapter(Activity activity, List items, DropDownItem uiController) {
		int layoutId = LayoutIds.decision_maker_dropdown_item;
		return new DecisionMakerAdapter(activity, layoutId, items, uiController);
	}

	@Override
	public void reset() {
		super.reset();
		// Read-only whenever the registry holds at least one decision maker.
		setReadOnly(!MessageUtils.isEmptyCollection(DecisionMakers.INSTANCE.getDecisionMakers()));
	}

	@Override
	public DecisionMakers.DecisionMaker findItemByName(String name) {
		// Name lookup always gives EMPTY, whatever the name.
		return DecisionMakers.EMPTY;
	}

	@Override
	public DecisionMakers.DecisionMaker parseValue(String raw) {
		return DecisionMakers.INSTANCE.findDecisionMaker(raw);
	}

	public String toDisplayString(DecisionMakers.DecisionMaker value) {
		// A null value gives a null display string.
		return value != null ? value.getName() : null;
	}

	public static class DecisionMakerAdapter extends DropDownItem.DropDownAdapter {

		public DecisionMakerAdapter(Context context, int textViewResourceId, List objects, DropDownItem host) {
			super(context, textViewResourceId, objects, host);
		}

		@Override
		public String getItemText(int position) {
			int viewType = getItemViewType(position);
			// Rows of the DECISION_MAKER view type show that type's fixed text instead of the item
			// text.
			return viewType == DropDownRowType.DECISION_MAKER.id() ? DropDownRowType.DECISION_MAKER.displayString() : super.getItemText(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final int viewType = getItemViewType(position);
			if (viewType == DropDownRowType.DECISION_MAKER.id()) {
				// A recycled view is reused as is; a new one is inflated from decision_maker_row
				// without a parent.
				View itemView = convertView != null ? convertView : getInflater().inflate(LayoutIds.decision_maker_row, null);
				TextView labelView = (TextView) itemView.findViewById(ViewIds.decision_maker_row_text);
				labelView.setText(getItemText(position));
				labelView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Clicking the row's label asks the host drop-down to reload its items.
						getHost().reloadItems();
					}
				});
				return itemView;
			} else {
				return super.getView(position, convertView, parent);
			}
		}
	}
}
