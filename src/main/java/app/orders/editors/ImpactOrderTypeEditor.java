/*
 * Order type picker whose options are the rules' order types, filtered by typeFilter and wrapped
 * as holders in the data list, which setRules rebuilds. Values from applyOrderValue or applyToView
 * are matched against that list by syncWithRange; one not in the list becomes an UNSPECIFIED
 * holder, except that a pending refresh keeps the incoming holder. The filter admits LIMIT, MARKET
 * and STOP while nothing is selected, and after a selection only the current type and its merge
 * target. Text is parsed by key or label against the data list.
 */
package app.orders.editors;

import dialog2.OrderEditorState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import orders.CodeLabel;
import orders.OrderDisplayModel;
import orders.OrderRulesResponse;
import orders.OrderType;
import orders.OrderTypeToken;

import sab.gt.app.R;
import app.shared.activity.orders.BaseOrderEntryDataHolder;
import app.shared.activity.orders.OrderEntryView;
import app.shared.activity.orders.OrderParamValueHolder;
import app.shared.activity.orders.OrderViewBuilder;
import sab.gt.shared.activity.orders.orderentry.Oe2EditorType;

import text.CoreUtils;

import utils.BulletinPredicate;
import utils.CollectionUtil;
import utils.MessageUtils;

/**
 * Order type selector backed by the live order rules.
 */
public class ImpactOrderTypeEditor extends BaseOrderEditor {

    /**
     * A selected type may switch to its mapped type; MARKET has no entry, so a selected MARKET
     * admits only MARKET.
     */
    public static final Map typeMergeMap = buildMergeMap();
    /**
     * The UNSPECIFIED type for out-of-range values; this one instance is shared by every holder
     * syncWithRange creates.
     */
    public static final OrderType defaultValue = new OrderType(OrderTypeToken.UNSPECIFIED.getKey());
    public static final List allowedTypes = Arrays.asList(
        OrderTypeToken.LIMIT,
        OrderTypeToken.MARKET,
        OrderTypeToken.STOP
    );

    /**
     * Called once per candidate during filtering, so each call resolves the current holder and
     * calls prepare on the data source again.
     */
    public final BulletinPredicate typeFilter = candidate -> isTypeAllowed((OrderType) candidate);

    public static Map buildMergeMap() {
        Map map = new HashMap<>();
        map.put(OrderTypeToken.LIMIT, OrderTypeToken.MARKET);
        map.put(OrderTypeToken.STOP, OrderTypeToken.MARKET);
        return map;
    }

    public static OrderParamValueHolder syncWithRange(OrderParamValueHolder current, List range, boolean working) {
        // Example: current MARKET with range [LIMIT, STOP] gives index -1 and a new holder of
        // defaultValue; with working true the MARKET holder is returned instead.
        int index = (current == null || MessageUtils.isEmptyCollection(range)) ? -1 : range.indexOf(current);
        OrderParamValueHolder update = index >= 0
                ? (OrderParamValueHolder) range.get(index)
                : new OrderParamValueHolder(defaultValue);
        // An in-range holder whose type is itself UNSPECIFIED takes the same path as an
        // out-of-range one.
        if (update.getValue() != null && CoreUtils.objectsEqual(((OrderType) update.getValue()).getOrderType(), OrderTypeToken.UNSPECIFIED)) {
            if (working) {
                MessageUtils.logError(String.format("ImpactOrderType.syncWithRange: %s is out of range %s but keep orig since working order.", current, range));
                return current;
            } else {
                MessageUtils.logError(String.format("ImpactOrderType.syncWithRange: %s is out of range %s keep NULL", current, range));
            }
        }
        return update;
    }

    public ImpactOrderTypeEditor(OrderEditorState dataSource, OrderViewBuilder viewHolder) {
        super(dataSource, viewHolder);
    }

    @Override
    public OrderEntryView createViewBinder(OrderViewBuilder viewHolder) {
        return new TextFieldEditor(Oe2EditorType.ORDER_TYPE, this, viewHolder);
    }

    @Override
    public List getOptionList() {
        return CollectionUtil.filterList(getRules().getOrderTypeCache(true), typeFilter);
    }

    @Override
    public CodeLabel getDefaultEntryData() {
        return BaseOrderEntryDataHolder.ORDER_TYPE_ENTRY;
    }

    @Override
    public String formatValue(Object value) {
        return toLabel((OrderParamValueHolder) value);
    }

    @Override
    public void setDataList(List holders) {
        super.setDataList(holders);
        MessageUtils.logInfo("ImpactOrderType.setData:" + holders);
    }

    @Override
    public void applyOrderValue(OrderDisplayModel model) {
        // The data list is built on the first value if setRules has not filled it yet.
        if (MessageUtils.isEmptyCollection(getDataList())) {
            setDataList(toHolderList());
        }

        Object rules = model.getSymbolRules();
        if (rules instanceof OrderType) {
            setValue(syncHolderWithRange(new OrderParamValueHolder((OrderType) rules)));
        } else if (rules instanceof OrderTypeToken) {
            OrderTypeToken token = (OrderTypeToken) rules;
            // A null or unspecified token becomes a holder with a null type, which then goes
            // through range syncing like the other typed values.
            OrderType resolved = OrderTypeToken.isNullOrUnspecified(token) ? null : new OrderType(token.getKey());
            setValue(syncHolderWithRange(new OrderParamValueHolder(resolved)));
        } else {
            // Other values are parsed by their text, skipping range syncing; null or empty text
            // gives a holder with a null type.
            setValue(rules == null || CoreUtils.isEmpty(rules.toString())
                    ? new OrderParamValueHolder((OrderType) null)
                    : parseValue(rules.toString()));
        }
    }

    @Override
    public int getLayoutResId() {
        return R.id.hidden_focus_requester;
    }

    public final List toHolderList() {
        List holders = new ArrayList<>();
        for (Object code : getOptionList()) {
            holders.add(new OrderParamValueHolder((OrderType) code));
        }
        return holders;
    }

    @Override
    public OrderParamValueHolder parseValue(String valueText) {
        // Matches each holder's key, then its label; the first match in list order wins.
        for (OrderParamValueHolder holder : (List<OrderParamValueHolder>) getDataList()) {
            OrderTypeToken token = ((OrderType) holder.getValue()).getOrderType();
            if (CoreUtils.stringsEqual(token.getKey(), valueText) || CoreUtils.stringsEqual(token.getLabel(), valueText)) {
                return holder;
            }
        }
        // No match yields a new UNSPECIFIED holder rather than null, so commit always applies a
        // value for this editor.
        return new OrderParamValueHolder(new OrderType(OrderTypeToken.UNSPECIFIED.getKey()));
    }

    public final OrderParamValueHolder resolveCurrentHolder() {
        // Without a selection the stored value is used; with one, the display adapter's type wins
        // when present.
        if (!isSelected()) {
            return (OrderParamValueHolder) getSelectedValue();
        }
        OrderDisplayModel.OrderDisplayAdapter displayData = getDataSource().getDisplayAdapter();
        OrderType selectedType = displayData != null ? displayData.getSymbolRules() : null;
        return selectedType != null ? new OrderParamValueHolder(selectedType) : (OrderParamValueHolder) getSelectedValue();
    }


    public String toLabel(OrderParamValueHolder holder) {
        OrderType type = (OrderType) holder.getValue();
        return type != null ? type.getOrderType().getLabel() : "";
    }

    public boolean isSelectable(OrderParamValueHolder param) {
        OrderType type = param != null ? (OrderType) param.getValue() : null;
        // Only LIMIT, MARKET and STOP are accepted, which decides row enablement through
        // isValueAllowed.
        return type != null && allowedTypes.contains(type.getOrderType());
    }

    public final boolean isTypeAllowed(OrderType candidate) {
        OrderParamValueHolder param = resolveCurrentHolder();
        getDataSource().prepare();

        if (!isSelected() || OrderParamValueHolder.isNullOrEmpty(param)) {
            return allowedTypes.contains(candidate.getOrderType());
        }

        OrderType selected = (OrderType) param.getValue();
        OrderTypeToken current = selected != null ? selected.getOrderType() : OrderTypeToken.UNSPECIFIED;
        return CoreUtils.objectsEqual(current, candidate.getOrderType())
                || CoreUtils.objectsEqual(typeMergeMap.get(current), candidate.getOrderType());
    }

    public void applyHolder(OrderParamValueHolder holder) {
        // With a refresh pending and a null holder, syncWithRange returns null, so the row then
        // shows an empty label.
        OrderParamValueHolder adjusted = syncHolderWithRange(holder);
        super.applyToView(adjusted);
        OrderType selected = adjusted != null ? (OrderType) adjusted.getValue() : null;
        ImpactOrderRow row = getBinder();
        if (row != null) {
            row.setDisplayText(selected != null ? selected.getOrderType().getLabel() : "");
        }
    }

    public final OrderParamValueHolder syncHolderWithRange(OrderParamValueHolder holder) {
        return syncWithRange(holder, getDataList(), getDataSource().isRefreshPending());
    }

    @Override
    public void reset() {
        // Runs on every visibility check, with the data source's lock state deciding the read-only
        // flag.
        setReadOnly(!getDataSource().isLocked());
    }

    @Override
    public boolean isValueAllowed(Object val) {
        return isSelectable((OrderParamValueHolder) val);
    }

    @Override
    public void setRules(OrderRulesResponse rules) {
        super.setRules(rules);
        // Rebuilt after super.setRules, so getOptionList already filters the new rules' types.
        setDataList(toHolderList());
    }

    @Override
    public void applyToView(Object model) {
        applyHolder((OrderParamValueHolder) model);
    }

}
