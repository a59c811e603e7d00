/*
 * Price entry controller that never reports an active selection and is active for any rules type
 * that OrderRulesType.priceCapChange accepts. Other rules types go to the parent's decision.
 */
package app.shared.activity.orders;

import android.view.View;

import java.util.ArrayList;

import orders.OrderRulesType;

abstract public class PriceCapOrderEntry extends PriceEntryController {

	public PriceCapOrderEntry(OrderEntryDataHolder dataHolder, AlgoHost host, ArrayList items, View parent, int idDerivTitle, int idDerivCaption, OrderEntryBase.ValueChangeListener listener, int idDerivItems, int idDerivProtectionItems, int idDerivInputLayout, final int idDerivInput, int idDerivHint, int idDerivLink) {
		super(dataHolder, host, items, parent, idDerivTitle, idDerivCaption, listener, idDerivItems, idDerivProtectionItems, idDerivInputLayout, idDerivInput, idDerivHint, idDerivLink);
	}

	@Override
	public boolean isActiveSelected() {
		return false;
	}

	@Override
	public boolean isActiveFor(OrderRulesType rulesType) {
		// Price-cap rule changes always activate this entry, whatever the parent would decide.
		if (OrderRulesType.priceCapChange(rulesType)) {
			return true;
		}
		return super.isActiveFor(rulesType);
	}
}
