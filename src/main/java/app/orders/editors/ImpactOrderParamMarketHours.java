/*
 * Market-hours editor (regular, extended, overnight): it offers the MarketHours values that pass a
 * MarketHoursFilter built on the data holder, keeps the choice in an OrderParamValueHolder and
 * shows its display name. The data list is rebuilt from the option list when rules are set or
 * refreshValue runs, and applyOrderValue fills it only if it is empty. Values from orders or the
 * view go through resolveHolder, so the held holder is the data-list instance when an equal one
 * exists. isHoursAllowed enforces the per-value rules that isValueAllowed relies on.
 */
package app.orders.editors;

import text.CoreUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import orders.OrderDisplayModel;
import orders.OrderRulesResponse;
import orders.OrderTypeToken;
import orders.OrderType;
import orders.CodeLabel;

import sab.gt.app.R;
import sab.gt.impact.orders.ImpactOrderEntryDataHolder;
import editors.CommandSink;
import app.shared.activity.orders.BaseOrderEntryDataHolder;
import app.shared.activity.orders.OrderParamValueHolder;
import app.shared.activity.orders.MarketHoursFilter;
import sab.gt.shared.activity.orders.orderentry.MarketHours;
import sab.gt.shared.activity.orders.orderentry.Oe2EditorType;
import app.shared.activity.orders.OrderEntryView;
import app.shared.activity.orders.OrderViewBuilder;

import utils.CollectionUtil;
import utils.MessageUtils;

import app.compat.AndroidResources;

/**
 * Editor for the market hours (regular, extended, overnight).
 */
public class ImpactOrderParamMarketHours extends BaseOrderEditor {
    /**
     * Predicate for getOptionList, and its data holder also answers overnight eligibility.
     */
    public final MarketHoursFilter hoursRules;

    public ImpactOrderParamMarketHours(ImpactOrderEntryDataHolder model, OrderViewBuilder viewBuilder) {
        super(model, viewBuilder);
        this.hoursRules = new MarketHoursFilter(model);
    }

    @Override
    public OrderEntryView createViewBinder(OrderViewBuilder viewBuilder) {
        return new TextFieldEditor(Oe2EditorType.MARKET_HOURS, this, viewBuilder);
    }

    @Override
    public List getOptionList() {
        List<MarketHours> result = Arrays.asList(MarketHours.values());
        // keep only the hours the rules allow
        if (!MessageUtils.isEmptyCollection(result)) {
            // Only enum values accepted by hoursRules remain, in enum order.
            result = CollectionUtil.filterList(result, hoursRules);
        } else {
            result = Collections.emptyList();
        }
        return result;
    }

    @Override
    public String getSubtitle() {
        // Expects a non-null current holder wrapping a MarketHours; a null current value throws
        // here.
        MarketHours hours = (MarketHours) ((OrderParamValueHolder) getCurrentValue()).getValue();
        OrderType orderType = getDataSource().getOrderType();
        OrderTypeToken orderTypeText = orderType != null ? orderType.getOrderType() : null;

        String result = null;
        // A subtitle exists only for extended hours with a non-opening order type; it is an error
        // text carrying the order type's label and API name, otherwise null.
        if (hours == MarketHours.EXTENDED) {
            if (orderType != null && !orderType.isOpeningOrder()) {
                result = AndroidResources.getFormattedString(
                        R.string.EXTENDED_MARKET_HOURS_NOT_PERMITTED_FOR_ORDER_TYPE_ERROR,
                        orderTypeText.getLabel(), orderTypeText.getApiName());
            }
        }
        return result;
    }

    @Override
    public CodeLabel getDefaultEntryData() {
        return BaseOrderEntryDataHolder.TYPE_21;
    }

    @Override
    public String formatValue(Object value) {
        return formatHours((OrderParamValueHolder) value);
    }

    @Override
    public void setDataList(List dataList) {
        super.setDataList(dataList);
        MessageUtils.logInfo("ImpactOrderParamMarketHours.setData:" + dataList);
    }

    @Override
    public void applyOrderValue(final OrderDisplayModel orderModel) {
        if (MessageUtils.isEmptyCollection(getDataList())) {
            List<OrderParamValueHolder> holderList = buildHoursHolders();
            if (!MessageUtils.isEmptyCollection(holderList)) {
                setDataList(holderList);
            }
        }
        // The extended flag is read from getAccountId, either as a Boolean or as text parsed by
        // Boolean.parseBoolean, so only "true" in any case counts.
        final Object value = orderModel.getAccountId();
        boolean extended = (value instanceof Boolean) ? ((Boolean) value).booleanValue() : Boolean.parseBoolean(CoreUtils.toText(value));

        // The data source's overnight state wins over the flag, so overnight plus a true flag
        // still gives OVERNIGHT.
        MarketHours temp =
                getDataSource().isOvernight() ? MarketHours.OVERNIGHT
                        : (extended ? MarketHours.EXTENDED : MarketHours.REGULAR);
        OrderParamValueHolder newValue = new OrderParamValueHolder(
                temp);
        setValue(resolveHolder(newValue, getDataList()));

    }

    public final List<OrderParamValueHolder> buildHoursHolders() {
        List<OrderParamValueHolder> holderList = new ArrayList<>();
        List<MarketHours> hoursList = getOptionList();
        for (final MarketHours hours : hoursList) {
            holderList.add(new OrderParamValueHolder(hours));
        }
        return holderList;
    }

    @Override
    public int getLayoutResId() {
        return R.id.hidden_focus_requester_market_hours;
    }

    public String formatHours(OrderParamValueHolder value) {
        // A null holder or value throws here; callers pass resolved holders.
        return ((MarketHours) value.getValue()).getDisplayName();
    }


    public final boolean isHoursAllowed(MarketHours hours) {
        boolean result = false;
        if (hours == null) {
            return false;
        }
        // Extended hours need either no order type or an opening order.
        if (hours == MarketHours.EXTENDED) {
            OrderType orderType = getDataSource().getOrderType();
            result = orderType == null || orderType.isOpeningOrder();
        } else if (hours == MarketHours.OVERNIGHT) {
            // Overnight needs eligibility, or a display-only ticket whose data source allows the
            // overnight switch.
            result = isOvernightAllowed() || (getRules().isDisplayOnly() && getDataSource().allowOvernightTradingSwitch());
        } else {
            result = true;
        }
        return result;
    }

    /** Overnight hours need an overnight-eligible ticket (see BaseOrderEntryDataHolder). */
    public boolean isOvernightAllowed() {
        return hoursRules.getDataHolder().isOvernightEligible();
    }

    public boolean isExtendedSelected() {
        OrderParamValueHolder currentValue = (OrderParamValueHolder) getCurrentValue();
        return (currentValue != null ? (MarketHours) currentValue.getValue() : null) == MarketHours.EXTENDED;
    }


    public boolean isHolderAllowed(OrderParamValueHolder value) {
        MarketHours hours = value != null ? (MarketHours) value.getValue() : null;
        return isHoursAllowed(hours);
    }

    public void applyValue(OrderParamValueHolder value) {
        // use the matching holder from the data list
        value = resolveHolder(value, getDataList());
        super.applyToView(value);
        MarketHours order = value != null ? (MarketHours) value.getValue() : null;
        CommandSink binder = getBinder();
        if (binder != null) {
            if (order != null) {
                binder.setDisplayText(order.getDisplayName());
            } else {
                binder.setDisplayText("");
            }
        }
    }

    public void refreshValue() {
        setDataList(buildHoursHolders());
        updateVisibility();
    }

    /**
     * Returns the equal holder from dataList if present; otherwise it returns a new holder for the
     * equal option-list value; otherwise it returns newValue unchanged. A null input gives null,
     * and matching relies on OrderParamValueHolder equality.
     */
    public final OrderParamValueHolder resolveHolder(OrderParamValueHolder newValue, List<OrderParamValueHolder> dataList) {
        OrderParamValueHolder result = newValue;
        if (newValue == null) return null;
        int cursor = -1;
        if (!MessageUtils.isEmptyCollection(dataList)) {
            cursor = dataList.indexOf(result);
        }
        if (cursor >= 0) {
            result = dataList.get(cursor);
        } else {
            List optionList = getOptionList();
            cursor = MessageUtils.isNonEmpty(optionList) ? optionList.indexOf(result.getValue()) : -1;
            if (cursor >= 0) {
                result = new OrderParamValueHolder((MarketHours) optionList.get(cursor));
            }
        }
        return result;
    }

    @Override
    public void reset() {
        OrderType orderType = getDataSource().getOrderType();
        boolean option = orderType != null && orderType.isOpeningOrder();
        if (isOvernightAllowed()) {
            // Since && binds first, this reads as (display-only and overnight) or an opening order
            // type.
            setVisible(getRules().isDisplayOnly() && getDataSource().isOvernight() || option);
        } else {
            // Without overnight eligibility, a display-only ticket or an opening order type is
            // enough.
            setVisible(getRules().isDisplayOnly() || option);
        }
    }

    @Override
    public boolean isValueAllowed(Object value) {
        return isHolderAllowed((OrderParamValueHolder) value);
    }

    @Override
    public void setRules(OrderRulesResponse rules) {
        super.setRules(rules);
        // The choices are rebuilt on every rules update, replacing any earlier list.
        setDataList(buildHoursHolders());
    }



    @Override
    public void applyToView(Object o) {
            applyValue((OrderParamValueHolder) o);


    }
}
