/*
 * Simple price entry bound to the simple_entry views found on the host. It shows the display
 * model's type label and uses its own label layout and default value. It is read-only for percent
 * order types unless bypass verification is allowed.
 */
package app.shared.activity.orders;

import orders.CodeLabel;
import orders.OrderDisplayModel;

import res.ViewIds;

public class SimpleOrderEntry extends PriceEntryController {

	public SimpleOrderEntry(AlgoHost host, OrderEntryBase.ValueChangeListener listener, OrderEntryDataHolder dataHolder) {
		super(dataHolder, host, null, host.findViewById(ViewIds.simple_entry_container), ViewIds.simple_entry_title, ViewIds.simple_entry_caption, listener, ViewIds.simple_entry_items, ViewIds.simple_entry_protection_items, ViewIds.simple_entry_input_layout, ViewIds.simple_entry_input);
	}

	@Override
	public void applyValue(Object value) {
		// The value must be an OrderDisplayModel; only its type label is shown.
		setParsedValue(((OrderDisplayModel)value).getTypeLabel());
	}

	@Override
	public CodeLabel getDefaultEntryData() {
		return BaseOrderEntryDataHolder.DEFAULT_SIMPLE_VALUE;
	}

	@Override
	public int getLayoutResId() {
		return ViewIds.simple_entry_label;
	}

	@Override
	public void reset() {
		OrderEntryDataHolder dataHolder = getDataHolder();
		// Read-only when the order type is a percent type and bypass verification is not allowed.
		setReadOnly(dataHolder.isPercentOrderType() && !dataHolder.allowsBypassVerification() );
	}
}
