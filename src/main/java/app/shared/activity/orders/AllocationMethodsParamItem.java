/*
 * A drop-down order entry for allocation methods. The value comes from the order display model, is
 * shown by the method's display value and is parsed back by lookup. reset passes whether the order
 * rules and the data holder allow allocation to setReadOnly.
 */
package app.shared.activity.orders;

import account.AllocationMethods;

import android.view.View;

import java.util.List;

import orders.OrderDisplayModel;
import orders.OrderRules;

import res.ViewIds;

import text.CoreUtils;

public class AllocationMethodsParamItem extends DropDownOrderEntry {

    public final OrderEntryDataHolder dataHolder;

    public AllocationMethodsParamItem(
            final OrderEntryDataHolder dataHolder,
            final List<AllocationMethods> valueList,
            final View container,
            final OrderEntryBase.ValueChangeListener listener) {
        super(dataHolder.getOrderContext(), valueList, container, ViewIds.allocationMethodLabel,
                ViewIds.allocationMethodValue, ViewIds.allocationMethodArrow, listener);
        this.dataHolder = dataHolder;
    }

    @Override
    public void applyValue(final Object order) {
        final Object method = ((OrderDisplayModel) order).getAllocationMethod();
        // A value that is already an AllocationMethods is used as is. Any other non-null value is
        // turned into text, and its first character is the lookup key. A null method leaves the
        // current selection unchanged.
        if (method instanceof AllocationMethods value) {
            setValue(value);
        } else if (method != null) {
            final String text = method.toString();
            setValue(AllocationMethods.findByKey(text.charAt(0)));
        }
    }

    @Override
    public String formatValue(final Object value) {
        return getDisplayText((AllocationMethods) value);
    }

    @Override
    public AllocationMethods parseValue(final String text) {
        // Empty or null text gives null without a lookup.
        return !CoreUtils.isEmpty(text) ? AllocationMethods.findByString(text) : null;
    }

    @Override
    public void reset() {
        final OrderRules rulesDetails = dataHolder.getRulesDetails();
        // True only when rules details exist, their alloc flag is set and the holder supports
        // allocation. Missing rules give false.
        boolean enabled = (rulesDetails != null) && rulesDetails.isAllocFlag()
                && dataHolder.isAllocationSupported();
        setReadOnly(enabled);
    }

    @Override
    public AllocationMethods findItemByName(final String text) {
        // Name lookup always yields INVALID, whatever the text.
        return AllocationMethods.INVALID;
    }

    public String getDisplayText(final AllocationMethods method) {
        return method == null ? null : method.getDisplayValue();
    }
}
