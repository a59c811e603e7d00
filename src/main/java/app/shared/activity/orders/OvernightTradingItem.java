/*
 * A switch entry for overnight trading. The constructor labels the row, shows the info view and
 * wires it to open the overnight trading FAQ page. isActive always reports false.
 */
package app.shared.activity.orders;

import android.view.View;
import android.widget.TextView;

import app.compat.AndroidResources;

import res.StringIds2;
import res.ViewIds;

import app.shared.util.LinksUtils;

public abstract class OvernightTradingItem extends SwitchOrderEntry {
    public OvernightTradingItem(
            final OrderEntryView2 orderEntryView,
            final View container,
            final OrderEntryBase.ValueChangeListener listener) {
        // Passes 0 for the third view id.
        super(orderEntryView, container, ViewIds.overnightTradingSwitch, ViewIds.overnightTradingValue, 0, listener);

        ((TextView) container.findViewById(ViewIds.overnightTradingLabel)).setText(StringIds2.overnightTrading);
        View overnightInfo = container.findViewById(ViewIds.overnightTradingInfo);
        overnightInfo.setVisibility(View.VISIBLE);
        // A static method reference, so the click handler keeps no reference to this item.
        overnightInfo.setOnClickListener(OvernightTradingItem::onOvernightInfoClick);
    }

    private static void onOvernightInfoClick(View view) {
        LinksUtils.openFaqPage("overnight_trading", AndroidResources.getString(StringIds2.overnightTrading), true);
    }

    @Override
    public boolean isActive() {
        return false;
    }
}
