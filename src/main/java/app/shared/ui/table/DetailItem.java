package app.shared.ui.table;

import android.content.Context;

import app.contract2.ContractDescriptor;

/**
 * Row data that a detail column and its cells read from.
 */
public interface DetailItem {
    boolean isHidden2();

    ContractDescriptor getItemKey();

    CharSequence getSummary(Context context);

    String getName();

    String getSubtitle();

    String getDetailText();

    String getHeader();

    String getCaption();

    /**
     * The row's symbol text alone (the contract cells add the exchange part themselves): by default the
     * detail text; rows whose detail text carries more than the symbol override it.
     */
    default String getSymbolOnlyString() {
        return getDetailText();
    }
}
