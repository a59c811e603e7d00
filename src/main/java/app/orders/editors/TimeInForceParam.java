/*
 * Edits an order's time in force as a choice among RoutingSpec entries, each wrapped in an
 * OrderParamValueHolder in the data list. setRules and reloadOptions rebuild that list from the
 * rules' TIF options, filtered for the current order type. applyOrderValue and applySelection map
 * an incoming value onto an entry of that list. If it is not there, they fall back to the rules'
 * full list and then, when custom TIFs are allowed, to a RoutingSpec built from the raw text. A
 * choice counts as allowed only if it is not DAY_DEFAULT, permits the current order type and
 * appears in the current list.
 */
package app.orders.editors;

import utils.Logger;

import text.CoreUtils;

import app.compat.AndroidResources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import orders.OrderRulesResponse;
import orders.OrderType;
import orders.OrderTypeToken;
import orders.RoutingSpec;
import orders.TimeInForce;
import orders.CodeLabel;

import sab.gt.app.R;
import sab.gt.impact.orders.ImpactOrderEntryDataHolder;
import app.shared.activity.orders.BaseOrderEntryDataHolder;
import app.shared.activity.orders.OrderParamValueHolder;
import app.shared.activity.orders.OrderUtils;
import app.shared.activity.orders.RegularTifEntry;
import sab.gt.shared.activity.orders.orderentry.Oe2EditorType;
import app.shared.activity.orders.OrderEntryView;
import app.shared.activity.orders.OrderViewBuilder;
import orders.OrderDisplayModel;

import utils.MessageUtils;

public class TimeInForceParam extends BaseOrderEditor {

    public TimeInForceParam(ImpactOrderEntryDataHolder editorState, OrderViewBuilder viewBuilder) {
        super(editorState, viewBuilder);
    }

    @Override
    public OrderEntryView createViewBinder(OrderViewBuilder viewBuilder) {
        return new TextFieldEditor(Oe2EditorType.TIF, this, viewBuilder);
    }

    @Override
    public int getLayoutResId() {
        return R.id.hidden_focus_requester_tif;
    }

    /**
     * RegularTifEntry picks a forced TIF from the rules, the current options, the new-order flag
     * and the order type token; when it returns none, the value is left untouched.
     */
    public void applyDefaultTif() {
        RoutingSpec defaultToSet = RegularTifEntry.findForcedTif(getRulesResponse(), getSelectedTifs(), getDataSource().isNewOrder(), getDataSource().getOrderTypeToken());

        if (defaultToSet != null) {
            setValue(new OrderParamValueHolder(defaultToSet));
        }
    }

    @Override
    public String formatValue(Object item) {
        return getTifCode((OrderParamValueHolder) item);
    }

    /**
     * The holder, its RoutingSpec and its route must all be non-null.
     */
    public String getTifCode(OrderParamValueHolder item) {
        RoutingSpec object = (RoutingSpec) item.getValue();
        TimeInForce code = object.getRoute();
        return code.getDisplayName();
    }

    @Override
    public void setDataList(List items) {
        super.setDataList(items);
        MessageUtils.logInfo("ImpactOrderParamTimeInForce.setData:" + items);
    }

    /**
     * Unwraps each holder in the data list to its RoutingSpec, keeping list order; a null or empty
     * list gives an empty result.
     */
    public final List getSelectedTifs() {
        List selected = new ArrayList();
        List list = getDataList();

        if (MessageUtils.isNotEmptyCollection(list)) {
            for (Object value : list) {
                OrderParamValueHolder odv = (OrderParamValueHolder) value;
                RoutingSpec ro = (RoutingSpec) odv.getValue();
                selected.add(ro);
            }
        }

        return selected;
    }

    /**
     * Filters the rules' TIF options by the current order type's token, which is null when there
     * is no order type. It returns a mutable copy, or an immutable empty list when nothing
     * remains.
     */
    @Override
    public List getOptionList() {
        OrderType ot = getDataSource().getOrderType();
        OrderTypeToken orderTypeToken = ot != null ? ot.getOrderType() : null;
        List list = OrderUtils.filterOrderTypes(getRulesResponse().getTimeInForceOptions(), orderTypeToken);
        return !MessageUtils.isEmptyCollection(list) ? new ArrayList(list) : Collections.emptyList();
    }

    /**
     * Requires a current holder. Returns error text only when both the TIF and the order type
     * token are known and the TIF does not permit that order type; otherwise returns null.
     */
    @Override
    public String getSubtitle() {
        OrderParamValueHolder value = (OrderParamValueHolder)getCurrentHolder();
        RoutingSpec ro = (RoutingSpec)value.getValue();
        TimeInForce tif = (ro != null) ? ro.getRoute() : null;
        List applicableOrderTypes = (ro!=null)? ro.getOrderTypes():null;
        OrderType orderType= getDataSource().getOrderType();
        OrderTypeToken orderTypeToken = (orderType!=null)? orderType.getOrderType():null;
        boolean show = (tif!=null) && (orderTypeToken!=null);
        show = show && !RegularTifEntry.isTifAllowed(applicableOrderTypes, orderTypeToken);
        return show?AndroidResources.getFormattedString(R.string.TIF_IS_NOT_PERMITTED_FOR_ORDER_TYPE_ERROR,
                tif.getDisplayName(), tif.getCode(), orderTypeToken.getDisplayName(), orderTypeToken.getCode()) : null;
    }

    /**
     * Looks the holder up in the options by equality and returns the list's own entry. Failing
     * that, it looks the holder's RoutingSpec up in the rules' full list and wraps the match. With
     * no match the holder comes back unchanged, and null stays null.
     */
    private OrderParamValueHolder resolveTif(OrderParamValueHolder holder, List options) {
        if (holder == null) {
            return holder;
        }

        int selectedIndex = -1;

        if (!MessageUtils.isEmptyCollection(options)) {
            selectedIndex = options.indexOf(holder);
        }

        if (selectedIndex < 0) {
            List<RoutingSpec> rulesList = getRulesResponse().getTimeInForceOptions();
            if (MessageUtils.isNotEmptyCollection(rulesList)) {
                selectedIndex = rulesList.indexOf(holder.getValue());
            }

            if (selectedIndex >= 0) {
                holder = new OrderParamValueHolder(rulesList.get(selectedIndex));
            }
        } else {
            holder = (OrderParamValueHolder) options.get(selectedIndex);
        }
        return holder;
    }

    @Override
    public CodeLabel getDefaultEntryData() {
        return BaseOrderEntryDataHolder.TIF_PARAM;
    }

    /**
     * Resolving first makes the view show the data list's own entry. DAY_DEFAULT displays the
     * select prompt instead of a name, and a missing spec clears the text.
     */
    public void applySelection(OrderParamValueHolder item) {
        item = resolveTif(item, getDataList());

        super.applyToView(item);

        RoutingSpec spec = null;
        TimeInForce tif = null;

        if (item != null) {
            spec = (RoutingSpec) item.getValue();
        }

        ImpactOrderRow row = getRow();

        if (row != null) {
            if (spec != null) {
                tif = spec.getRoute();
            }

            if (spec != null) {
                row.setDisplayText(CoreUtils.objectsEqual(tif, TimeInForce.DAY_DEFAULT) ? AndroidResources.getString(R.string.SELECT) : tif.getDisplayName());
            } else {
                row.setDisplayText("");
            }
        }
    }

    /**
     * Rebuilds the options from the current rules and order type, then refreshes visibility for
     * the new list.
     */
    public void reloadOptions() {
        List options = getTifOptions();

        setDataList(options);
        updateVisibility();
    }

    /**
     * Fills an empty data list first, using an empty ArrayList when no options exist. The TIF is
     * read from the model's size text field. For a new order without a preset TIF, when
     * findOrderTypeParam returns a spec whose code differs from the incoming code, that spec's
     * code replaces the value and the change is logged.
     */
    @Override
    public void applyOrderValue(OrderDisplayModel orderDisplayModel) {
        List tifOptions = getDataList();

        if (MessageUtils.isEmptyCollection(tifOptions)) {
            tifOptions = getTifOptions();
            if (MessageUtils.isEmptyCollection(tifOptions)) {
                tifOptions = new ArrayList<>();
            }
            setDataList(tifOptions);
        }

        Object tifValue = orderDisplayModel.getSizeText();

        if (getDataSource().isNewOrder() && !getRulesResponse().hasPresetTif()) {
            String tifCode;

            if (tifValue instanceof RoutingSpec) {
                tifCode = ((RoutingSpec) tifValue).getRoute().getCode();
            } else {
                tifCode = CoreUtils.toText(tifValue);
            }

            // The stream unwraps each holder to its RoutingSpec for the lookup; every entry must
            // be an OrderParamValueHolder.
            RoutingSpec routingSpec = OrderUtils.findOrderTypeParam(getDataSource().record(), tifCode,
                    (List) ((List<OrderParamValueHolder>) tifOptions).stream().map(OrderParamValueHolder::getValue).collect(Collectors.toList()));
            if (routingSpec != null && !MessageUtils.equalsIgnoreCaseSafe(tifCode, routingSpec.getRoute().getCode())) {
                tifValue = routingSpec.getRoute().getCode();
                Logger.log("Overnight detected, changed Time-In-Force=" + routingSpec, true);
            }
        }

        // A RoutingSpec is matched against the options; text goes through resolveTifByText, which
        // accepts custom text only if the state allows it.
        if (tifValue instanceof RoutingSpec) {
            OrderParamValueHolder dv = new OrderParamValueHolder((RoutingSpec) tifValue);
            dv = resolveTif(dv, tifOptions);

            setValue(dv);
        } else {
            String tifText = CoreUtils.toText(tifValue);
            OrderParamValueHolder dv = resolveTifByText(tifText, tifOptions, getDataSource().allowsCustomTif());

            setValue(dv);
        }
    }

    /**
     * True when the editor is not editable, when the current entry is in the data list, or when
     * isTifAllowed is false for it.
     */
    public boolean isSelectionValid() {
        OrderParamValueHolder currentEntry = (OrderParamValueHolder) getCurrentHolder();
        List current = getDataList();

        return !isEditable() || (current != null && current.contains(currentEntry)) || !isTifAllowed(currentEntry);
    }

    @Override
    public void reset() {
        // Only editability is restored from the read-only flag; the value and the list are kept.
        setEditable(!getDataSource().isReadOnly());
    }

    /**
     * findParamHolderByValue must return a holder. Text is searched first in the options and then
     * in the rules' full list. If both are unspecified and invalid entries are allowed, non-blank
     * text becomes a new RoutingSpec(tifText, -1, true); blank text keeps the unspecified holder.
     */
    public final OrderParamValueHolder resolveTifByText(String tifText, List options, boolean allowInvalid) {
        OrderParamValueHolder dv = OrderUtils.findParamHolderByValue(options, tifText);

        RoutingSpec rs = (RoutingSpec) dv.getValue();

        if (RoutingSpec.isUnspecified(rs)) {
            dv = OrderUtils.wrapAndFindParamHolder(getRulesResponse().getTimeInForceOptions(), tifText);
        }

        if (RoutingSpec.isUnspecified((RoutingSpec) dv.getValue())) {
            if (allowInvalid && CoreUtils.isNotEmpty(CoreUtils.sanitize(tifText.trim()))) {
                dv = new OrderParamValueHolder(new RoutingSpec(tifText, -1, true));
            }
        }
        return dv;
    }

    @Override
    public void applyToView(Object value) {
        applySelection((OrderParamValueHolder) value);
    }

    @Override
    public boolean isValueAllowed(Object value) {
        return isTifAllowed((OrderParamValueHolder) value);
    }

    /**
     * Both the order-type check and membership in the current list, by equality, must hold; a null
     * holder checks a null spec.
     */
    public boolean isTifAllowed(OrderParamValueHolder item) {
        RoutingSpec routingSpec = item != null ? (RoutingSpec) item.getValue() : null;
        return isTifAllowedForOrder(routingSpec) && getSelectedTifs().contains(routingSpec);
    }

    /**
     * Wraps each filtered option in a new holder; getOptionList never returns null, so an empty
     * list gives no holders.
     */
    private List getTifOptions() {
        List options = new ArrayList<>();

        List entries = getOptionList();
        for (Object entry : entries) {
            RoutingSpec spec = (RoutingSpec) entry;
            options.add(new OrderParamValueHolder(spec));
        }

        return options;
    }

    /**
     * A null spec, a null route or DAY_DEFAULT is never allowed; otherwise RegularTifEntry decides
     * from the spec's order types and the current order type token.
     */
    public final boolean isTifAllowedForOrder(RoutingSpec routingSpec) {
        TimeInForce tif = routingSpec != null ? routingSpec.getRoute() : null;
        if (tif == null || CoreUtils.objectsEqual(tif, TimeInForce.DAY_DEFAULT)) {
            return false;
        }

        final OrderType orderType = getDataSource().getOrderType();
        OrderTypeToken orderTypeToken = (orderType != null) ? orderType.getOrderType() : null;
        return RegularTifEntry.isTifAllowed(routingSpec.getOrderTypes(), orderTypeToken);
    }

    /**
     * The data list is rebuilt on every rules change, but the current value is not resolved again
     * here.
     */
    @Override
    public void setRules(OrderRulesResponse rulesResponse) {
        super.setRules(rulesResponse);

        setDataList(getTifOptions());
    }
}
