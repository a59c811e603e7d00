/*
 * Shows order types as tabs in a TabLayout and keeps tabTypes in the same order as the tabs, so
 * tab position i maps to tabTypes.get(i). updateTabs keeps only limit and market types, plus any
 * optional changeListener filter, and rebuilds the tabs only when the filtered list differs.
 * Values come in through applyValue or setValue, both of which go to selectOrderType, and only
 * applyValue mutes the tab listener while doing so. User taps reach TabSelectionListener, which
 * marks the holder edited, selects the type and notifies the value-change listener. The field is
 * read-only whenever there are fewer than two tabs.
 */
package app.shared.activity.orders;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import app.compat.AndroidResources;
import orders.OrderDisplayModel;
import orders.OrderType;
import orders.OrderTypeToken;
import res.DimenRes;
import res.ViewIds;
import app.shared.ui.table.ItemFilter;
import app.shared.util.BaseUIUtil;
import text.CoreUtils;
import utils.BulletinPredicate;
import utils.CollectionUtil;
import utils.MessageUtils;

public class OrderTypeTabs extends OrderViewField {

    public final OrderEntryDataHolder holder;
    public final TabLayout tabLayout;
    public final TabSelectionListener tabListener;
    /**
     * This is the fallback selectOrderType tries when the requested type is not among the tabs.
     */
    public final static OrderType DEFAULT_ORDER_TYPE = new OrderType(OrderTypeToken.LIMIT.getKey());

    public BulletinPredicate changeListener;

    /**
     * Accepts only LIMIT and MARKET tokens; a null OrderType has a null token and is rejected.
     */
    public final ItemFilter filter = new ItemFilter<OrderType>() {
        @Override public boolean accept(OrderType data) {
            OrderTypeToken type = data != null ? data.getOrderType() : null;
            return CoreUtils.objectsEqual(type, OrderTypeToken.LIMIT) ||
                CoreUtils.objectsEqual(type, OrderTypeToken.MARKET);
        }
    };

    public final List<OrderType> tabTypes = new ArrayList<>();

    public OrderTypeTabs(OrderEntryDataHolder holder, View rootView, Activity activity, OrderEntryBase.ValueChangeListener listener) {
        super(rootView, activity, listener, ViewIds.order_type_tabs, ViewIds.order_type_label);
        this.holder = holder;
        tabListener = new TabSelectionListener();
        tabLayout = (TabLayout) getContentView();
        // Registered only once; the listener's enabled flag decides whether a selection counts as
        // a user edit.
        tabLayout.addOnTabSelectedListener(tabListener);
    }

    public static OrderEntryDataHolder getHolder(OrderTypeTabs tabs) {
        return tabs.holder;
    }

    public static List getTabTypes(OrderTypeTabs tabs) {
        return tabs.tabTypes;
    }

    @Override
    public OrderType parseValue(String value) {
        // Returns the first tab type whose token key or label equals the text; if none matches, it
        // returns a new UNSPECIFIED type rather than null.
        for (OrderType type : tabTypes) {
            OrderTypeToken tok = type.getOrderType();
            if (CoreUtils.stringsEqual(tok.getKey(), value) || CoreUtils.stringsEqual(tok.getLabel(), value)) {
                return  type;
            }
        }
        return new OrderType(OrderTypeToken.UNSPECIFIED.getKey());
    }

    @Override
    public String formatValue(Object value) {
        return getOrderTypeText((OrderType) value);
    }

    public String getOrderTypeText(OrderType orderType) {
        return orderType != null ? orderType.getOrderType().getLabel() : "";
    }

    @Override
    public OrderType getSelectedValue() {
        return (OrderType)getValue();
    }

    public void setChangeListener(BulletinPredicate listener) {
        changeListener = listener;
    }

    public void updateTabs(List orderTypes) {
        // A null argument re-filters the current tabTypes, for example after a changeListener has
        // been set.
        List data = BaseUIUtil.filterTableList(orderTypes == null ? tabTypes : orderTypes, filter);
        BulletinPredicate listener = changeListener;
        if (listener != null) {
            data = BaseUIUtil.filterList(data, listener);
        }
        // Cases: an empty result with no tabs returns at once; an empty result with tabs clears
        // the list and removes all tabs; a non-empty result equal under orderTypeComparator
        // returns unchanged; anything else replaces the list and rebuilds the tabs.
        if (MessageUtils.isEmptyCollection(data)) {
            if (!MessageUtils.isEmptyCollection(tabTypes)) {
                tabTypes.clear();
            } else {
                return;
            }
        } else {
            if (CollectionUtil.listsEqual(tabTypes, data, OrderTypeDropDown.orderTypeComparator)) {
                return;
            }
            tabTypes.clear();
            tabTypes.addAll(data);
        }
        tabLayout.removeAllTabs();
        for (int i = 0; i < tabTypes.size(); i++) {
            OrderType type = tabTypes.get(i);
            if (type != null) {
                TabLayout.Tab tab = tabLayout.newTab();
                tab.setText(type.getOrderType().getDisplayName());
                // Adding with false keeps the new tab unselected, so no selection event fires
                // while the tabs are rebuilt.
                tabLayout.addTab(tab, false);
            } else {
                MessageUtils.logError("sometning wrong: Order Type is null");
            }
        }
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            // The TabLayout's first child is the strip holding the tab views, and child i there is
            // tab i; each tab gets a 50-pixel right margin.
            View tabView = ((ViewGroup)tabLayout.getChildAt(0)).getChildAt(i);
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) tabView.getLayoutParams();
            marginLayoutParams.setMargins(0, 0, 50, 0);
            tabView.requestLayout();
        }
    }

    public void selectOrderType(OrderType orderType) {
        // indexOf uses equals. Trace: if the type is absent, a warning is logged and LIMIT is
        // tried; if LIMIT is also absent, position stays -1 and nothing is selected or set.
        int position = tabTypes.indexOf(orderType);
        OrderType defaultType = DEFAULT_ORDER_TYPE;
        if (position < 0) {
            MessageUtils.logWarning(String.format("SimplifiedOrderType.setValue: failed to select %s, using %s", orderType, defaultType));
            position = tabTypes.indexOf(defaultType);
        }
        if (position >= 0) {
            super.setValue(tabTypes.get(position));
            // select() fires onTabSelected unless the listener has been disabled by applyValue.
            tabLayout.getTabAt(position).select();
        }
        // Runs whether or not a tab was selected, so the rule of fewer than two tabs is re-checked
        // against the current read-only state.
        setReadOnly(isReadOnly());
    }

    @Override public int getEmptyLabel() {
        return AndroidResources.getDimensionPixels(DimenRes.order_type_tabs_padding);
    }

    @Override
    public void applyValue(Object model) {
        // Muted so that selecting a tab from code neither marks the holder edited nor calls the
        // value-change listener.
        tabListener.disable();
        OrderDisplayModel data = (OrderDisplayModel) model;
        // This value may be an OrderType, an OrderTypeToken or other text, and each is handled
        // below.
        Object value = data.getSymbolRules();
        if (value instanceof OrderType) {
            // resolveInList maps the incoming type onto one in tabTypes before selecting it.
            selectOrderType(OrderTypeDropDown.resolveInList((OrderType) value, tabTypes));
        } else if (value instanceof OrderTypeToken) {
            OrderType otype = null;
            OrderTypeToken typeToken = (OrderTypeToken) value;
            if (!OrderTypeToken.isNullOrUnspecified(typeToken)) {
                otype = new OrderType(typeToken.getKey());
            }
            selectOrderType(OrderTypeDropDown.resolveInList(otype, tabTypes));
        } else {
            // try to parse free text
            OrderType otype = null;
            if (value != null && !CoreUtils.isEmpty(value.toString())) {
                otype = parseValue(value.toString());
            }
            // Text that matched no tab is cleared to null here, so selectOrderType falls back to
            // LIMIT and the raw text is written into the value field.
            if (OrderType.isUnset(otype)) otype = null;
            selectOrderType(otype);
            if (otype == null) {
                getValueText().setText(value == null ? "" : value.toString());
            }
        }
        tabListener.enable();
   }

    @Override
    public void reset() {
        // Read-only starts from holder.allowsBypassVerification, and the override then adds the
        // tab-count rule.
        setReadOnly(holder.allowsBypassVerification());
    }

    @Override
    public void setValue(Object value) {
        // The listener is not muted here, so the tab's select() marks the holder edited and
        // notifies the value-change listener just like a tap.
        selectOrderType((OrderType) value);
    }

    @Override
    public void setReadOnly(boolean forceHidden) {
        // Trace: with zero or one tab the field is read-only whatever forceHidden is; with two or
        // more tabs it follows forceHidden.
        super.setReadOnly(forceHidden || MessageUtils.isEmptyCollection(tabTypes) || tabTypes.size() == 1);
    }

    public class TabSelectionListener implements TabLayout.OnTabSelectedListener {
        // disabled to prevent unwanted notifications
        public boolean enabled = true;

        public void enable() { enabled = true; }
        public void disable() { enabled = false; }

        @Override public void onTabReselected(TabLayout.Tab tab) { }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            if (!enabled) return;
            getHolder(OrderTypeTabs.this).markEdited();
            OrderType orderType = null;
            int position = tab.getPosition();
            // Guards against a tab position past the end of tabTypes; in that case orderType stays
            // null and is logged below.
            if (position < getTabTypes(OrderTypeTabs.this).size()) {
                orderType = (OrderType) getTabTypes(OrderTypeTabs.this).get(position);
            }
            if (OrderType.isUnset(orderType)) {
                MessageUtils.logError(String.format("SimplifiedOrderType.onTabReselected: wrong position=%s, data=%s", position, getTabTypes(OrderTypeTabs.this)));
                return;
            }
            // TabLayout records the new tab before calling this listener, so the select() inside
            // selectOrderType arrives as onTabReselected, which does nothing.
            selectOrderType(orderType);
            // Only user-driven selections reach this point, and each one reports the chosen type
            // to the listener.
            getListener().onValueChange(OrderTypeTabs.this, orderType);
        }
        @Override public void onTabUnselected(TabLayout.Tab tab) { }
    }
}
