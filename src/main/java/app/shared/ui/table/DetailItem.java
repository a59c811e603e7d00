/*
 * Contract for rows shown by DetailColumn: detail text, summary, a legs flag, a contract key and
 * descriptive strings.
 */
package app.shared.ui.table;

import android.content.Context;

import app.contract2.ContractDescriptor;

public interface DetailItem {
    boolean hasLegs();

    ContractDescriptor getItemKey();

    CharSequence getSummary(Context context);

    String getName();

    String getSubtitle();

    String getDetailText();

    String getHeader();

    String getCaption();
}
