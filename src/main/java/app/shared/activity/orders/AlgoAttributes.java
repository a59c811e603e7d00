/*
 * Builds and manages the rows of algo order parameters inside a lazily inflated container, and
 * converts their values to and from one FIX parameter string. inflateAlgoParams creates one
 * editable field per parameter of the selected algo: a switch, number, string or time row. It
 * caches the rows by algo name. refreshParams and applyOrderToken push defaults and order-type
 * rules into those fields, and buildParamString gathers their values back out through
 * collectParamValue. An order that already carries a parameter map is instead shown as read-only
 * key/value rows through applyParamMap. The params list, rowContainer and algoName are shared
 * state that every path resets together.
 */
package app.shared.activity.orders;

import android.app.Activity;
import android.app.Dialog;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.connection.fix.FixUtils;

import control.Price;
import control.PriceRule;
import control.Record;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import orders.AlgoConfig;
import orders.OrderDisplayModel;
import orders.OrderRulesResponse;
import orders.OrderTypeToken;

import app.shared.ui.component.PriceWheelController2;
import app.shared.util.BaseUIUtil;
import app.wheel.OrderWheelEditorDialog;

import fix.tag.FixTag;

import res.LayoutIds;
import res.StringIds2;
import res.ViewIds;

import text.CoreUtils;

import utils.MessageUtils;
import utils.NumberUtils;

/**
 * Helper for attributes used for custom algo orders.
 **/
public class AlgoAttributes {

    /**
     * Time-parameter settings handed to every AlgoTimeParam row: they report manual time entry as
     * supported and the order as new.
     */
    private static final OrderModeSupport DEFAULT_SETTINGS = new OrderModeSupport() {
        @Override
        public boolean isManualOrderTimeSupported() {
            return true;
        }

        @Override
        public boolean isNewOrder() {
            return true;
        }
    };

    /**
     * Supplies the selected algo name, the presets, the activity and the view lookup used by every
     * inflation path.
     */
    private final AlgoHost host;
    /**
     * The rows listed in their natural order.
     */
    private final List<AlgoParam> params = new ArrayList<AlgoParam>();
    /**
     * Filled and cleared together with params in the code shown, and returned to callers as the
     * list of editable rows.
     */
    private final List<AlgoParam> displayedParams = new ArrayList<AlgoParam>();
    private final OrderEntryBase.ValueChangeListener listener;
    private final OrderEntryDataHolder dataHolder;
    private final LayoutInflater inflater;
    /**
     * Parent of every editable or read-only row. It is null until ensureInflated has run, so each
     * path that touches it calls ensureInflated first.
     */
    private ViewGroup rowContainer;
    /**
     * root view which contains all relevant elements
     */
    private ViewGroup rootView;
    /**
     * read-only key/value rows, by key
     */
    private Map labelRows = new HashMap<String, AlgoKeyValueRow>();
    /**
     * The name of the last inflated algo, if any.
     */
    private String algoName;

    /**
     * The inflater is bound to the host activity once, and reused for every row inflated later.
     */
    public AlgoAttributes(AlgoHost host, OrderEntryDataHolder dataHolder, OrderEntryBase.ValueChangeListener listener) {
        this.host = host;
        this.dataHolder = dataHolder;
        this.listener = listener;
        inflater = LayoutInflater.from(host.getActivity());
    }

    /**
     * Loads one field from a parsed parameter map keyed by parameter id. A missing or blank entry
     * becomes Double.MAX_VALUE for number rows, which their getStringValue treats as empty, and
     * null for other rows. For example, a switch whose id is absent gets null, which
     * setBooleanValue turns into FALSE. Fields that report isActive are left untouched.
     */
    private static void applyParamValue(OrderEntryBase field, AlgoConfig.AlgoParameter param, Map params) {
        String value = (String) params.get(param.getParameterId());
        Object defaultValue = CoreUtils.isNotBlank(value) ? field.parseValue(value)
                : field instanceof AlgoNumberParam ? Double.valueOf(Double.MAX_VALUE) : null;
        if (!field.isActive()) {
            field.setValue(defaultValue);
        }
    }

    /**
     * Writes a field's value into the map under its parameter id, only when the value is
     * non-blank, so empty rows are left out of the FIX string. A second field with the same id
     * overwrites the first.
     */
    private static void storeParamValue(AlgoParam paramField, Map paramsMap) {
        String rowValue = paramField.getStringValue();
        if (CoreUtils.isNotBlank(rowValue)) {
            String key = paramField.getParameter().getParameterId();
            // Bidi control characters are stripped so they cannot end up inside the FIX value.
            rowValue = BaseUIUtil.stripBidiChars(rowValue);
            paramsMap.put(key, rowValue);
        }
    }

    /**
     * The help button is looked up inside the field's button view. It opens a popup with the
     * parameter description, is hidden when there is no description, and is left alone when the
     * layout has no such button.
     */
    private static void bindHelpButton(OrderEntryBase field, AlgoConfig.AlgoParameter param) {
        View helpButtonView = field.getButtonView().findViewById(ViewIds.help_button);
        String description = param.getParameterDescription();
        if (helpButtonView != null) {
            if (CoreUtils.isNotBlank(description)) {
                helpButtonView.setOnClickListener(v -> showTooltip(description, v));
            } else {
                helpButtonView.setVisibility(View.GONE);
            }
        }
    }

    private static void showTooltip(String description, View v) {
        BaseUIUtil.showPopupText(v, description);
    }

    /**
     * Pushes the data holder's current order type token to every field, so condition rules can
     * force, hide or disable rows.
     */
    public void applyOrderToken() {
        OrderTypeToken token = dataHolder.getOrderTypeToken();
        for (AlgoParam param : params) {
            param.applyOrderToken(token);
        }
    }

    /**
     * Builds the FIX algo parameter string from the current parameter values.
     */
    public String buildParamString() {
        // No algo selected means no parameter string at all (null), as distinct from an empty
        // string when no field has a value.
        if (!hasAlgo()) {
            return null;
        }
        Map paramsMap = new HashMap();
        for (AlgoParam paramField : params) {
            paramField.collectParamValue(paramsMap);
        }

        // Joins the entries as key, group separator, value, with a record separator between
        // entries. For example, {A=1, B=x} gives A<group>1<record>B<group>x. HashMap iteration
        // fixes no entry order. parseAndSetParams reverses this format.
        StringBuilder builder = new StringBuilder();
        for (String key : (Set<String>) paramsMap.keySet()) {
            if (builder.length() > 0) {
                builder.append(FixUtils.recordSeparator);
            }
            builder.append(key).append(FixUtils.groupSeparator).append((String) paramsMap.get(key));
        }
        return builder.toString();
    }

    /**
     * Hides the container if it was ever inflated and forgets the rows and the cached algo name,
     * so the next inflateAlgoParams builds from scratch.
     */
    private void hideAndClear() {
        if (rootView != null) {
            rootView.setVisibility(View.GONE);
        }
        params.clear();
        displayedParams.clear();
        algoName = null;
    }

    /**
     * Inflates and returns the list of parameter fields for the selected algo. The list is cached and returned
     * again while the selected algo name stays the same.
     */
    public List<AlgoParam> inflateAlgoParams() {
        // The container must exist before rowContainer is used below.
        ensureInflated();
        String currentAlgoName = host.getSelectedAlgo();
        // Cache hit: the same algo returns the existing rows and keeps their values. Clearing
        // algoName forces a rebuild.
        if (CoreUtils.stringsEqual(currentAlgoName, algoName)) {
            return displayedParams;
        }
        // Rows for a different algo, or read-only label rows, are removed before new ones are
        // added.
        if (rowContainer.getChildCount() > 0) {
            rowContainer.removeAllViews();
        }
        params.clear();
        displayedParams.clear();
        // With no algo selected, the container is hidden and an empty list is returned.
        if (!hasAlgo()) {
            hideAndClear();
            return Collections.emptyList();
        }

        // When no preset has this name, algo is null and the parameter list is treated as empty.
        AlgoConfig.Algo algo = OrderEntryDataHolder.findPresetByName(host.getPresets(), currentAlgoName);
        List<AlgoConfig.AlgoParameter> algoParams = algo != null ? algo.getParameters() : Collections.emptyList();
        if (MessageUtils.isEmptyCollection(algoParams)) {
            // algoName is reset here, so the next call builds the selected algo anew.
            algoName = null;
            MessageUtils.logWarning("AlgoAttributes.inflateIbalgoContainerAndRows: no parameters for " + algo);
            return Collections.emptyList();
        }
        // algoName is recorded only after parameters were found, so it serves as the cache key for
        // the check above.
        rootView.setVisibility(View.VISIBLE);
        algoName = currentAlgoName;

        // Each parameter's value class is matched case-insensitively to a row type. Double and
        // Integer share the number row. Any other class name gets no row and no field, and is
        // logged below.
        for (AlgoConfig.AlgoParameter param : algoParams) {
            String className = param.getValueClassName();
            View convertView = null;
            // Each branch inflates its own layout and adds the field to both lists before the
            // shared label and container step below.
            if (MessageUtils.equalsIgnoreCaseSafe(className, "Boolean")) {
                convertView = inflater.inflate(LayoutIds.algo_switch_row, null);
                AlgoSwitchField field = new AlgoSwitchField(param, host, convertView, ViewIds.algo_switch,
                        ViewIds.switch_button, ViewIds.label, listener);
                params.add(field);
                displayedParams.add(field);
            } else if (MessageUtils.equalsIgnoreCaseSafe(className, "Double") || MessageUtils.equalsIgnoreCaseSafe(className, "Integer")) {
                convertView = inflater.inflate(LayoutIds.algo_number_row, null);
                AlgoNumberParam field = new AlgoNumberParam(param, dataHolder, host, null, convertView,
                        ViewIds.number_button, ViewIds.number_row, listener, ViewIds.number_input,
                        ViewIds.number_plus_minus, ViewIds.number_plus, ViewIds.number_minus);
                params.add(field);
                displayedParams.add(field);
            } else if (MessageUtils.equalsIgnoreCaseSafe(className, "String")) {
                convertView = inflater.inflate(LayoutIds.algo_string_row, null);
                AlgoStringParam field = new AlgoStringParam(param, host, param.getLegalStrings(),
                        convertView, ViewIds.string_button, ViewIds.string_row, ViewIds.string_input, listener);
                params.add(field);
                displayedParams.add(field);
            } else if (MessageUtils.equalsIgnoreCaseSafe(className, "Time")) {
                convertView = inflater.inflate(LayoutIds.algo_time_row, null);
                AlgoTimeParam orderTimeField = new AlgoTimeParam(param, DEFAULT_SETTINGS, host.getActivity(), convertView, ViewIds.time_button, ViewIds.time_row, listener);
                params.add(orderTimeField);
                displayedParams.add(orderTimeField);
            }
            // Only rows that were created are attached and get the parameter name as their label.
            // The label view is expected in every row layout.
            if (convertView != null) {
                rowContainer.addView(convertView);
                TextView labelView = (TextView) convertView.findViewById(ViewIds.label);
                labelView.setText(param.getParameterName());
            } else {
                MessageUtils.logError("AlgoAttributes.inflateIbalgoContainerAndRows: unknown class name " + className);
            }
        }
        // Every new row starts outside edit mode.
        for (AlgoParam param : params) {
            param.setEditMode(false);
        }
        return displayedParams;
    }

    /**
     * Shows an order's existing parameters as read-only key/value rows. A hidden container means
     * the editable rows, if any, are replaced. A visible one keeps its rows and only updates or
     * rebuilds the label rows.
     */
    private void applyParamMap(Map params) {
        ensureInflated();
        if (rootView.getVisibility() == View.GONE) {
            labelRows.clear();
            rowContainer.removeAllViews();
            createLabelRows(params);
            rootView.setVisibility(View.VISIBLE);
        } else {
            updateLabelRows(params);
        }
    }

    /**
     * Inflates the ViewStub at most once. A ViewStub leaves the hierarchy after inflate, so the
     * rootView null check is what keeps a second inflate from happening. The container starts
     * hidden until a path decides to show it.
     */
    private void ensureInflated() {
        if (rootView == null) {
            ViewStub protectionContainerStub = (ViewStub) host.findViewById(ViewIds.algo_params_stub);
            protectionContainerStub.setLayoutResource(LayoutIds.algoparam_container);
            rootView = (ViewGroup) protectionContainerStub.inflate();
            rowContainer = (ViewGroup) rootView.findViewById(ViewIds.algo_params_rows);
            TextView algoTitle = (TextView) rootView.findViewById(ViewIds.algo_params_title);
            if (algoTitle != null) {
                algoTitle.setText(StringIds2.algo_parameters);
            }
            rootView.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates one read-only row per map entry and indexes it by key, so updateLabelRows can later
     * change values in place.
     */
    private void createLabelRows(Map params) {
        for (Map.Entry param : (Set<Map.Entry>) params.entrySet()) {
            String key = (String) param.getKey();
            String value = (String) param.getValue();
            AlgoKeyValueRow paramRow = new AlgoKeyValueRow(key, value);
            labelRows.put(key, paramRow);
        }
    }

    /**
     * Returns whether the host has an algo selected.
     */
    private boolean hasAlgo() {
        return CoreUtils.isNotBlank(host.getSelectedAlgo());
    }

    /**
     * Returns the inflated params, applying their defaults if requested.
     *
     * @param refresh - set the default value
     */
    public List<AlgoParam> getParams(boolean refresh) {
        // When the algo has not changed, the cached rows come back, so refresh reapplies defaults
        // over their current values.
        List<AlgoParam> newParams = inflateAlgoParams();
        if (refresh) {
            refreshParams();
        }
        return newParams;
    }

    /**
     * Chooses among three displays for an order. An order that carries its own parameter map gets
     * read-only rows and an empty list. An order with an algo selected gets editable rows filled
     * from the order's mode string, or from defaults. Otherwise everything is hidden. Only the
     * editable case returns rows to initialise.
     */
    public List<AlgoParam> getParamsFor(OrderDisplayModel order, boolean refresh) {
        Map paramMap = extractParamMap(order);
        List<AlgoParam> toInit = Collections.emptyList();
        if (!CoreUtils.isEmptyMap(paramMap)) {
            applyParamMap(paramMap);
        } else if (order != null && hasAlgo()) {
            toInit = inflateAlgoParams();
            String algoParams = order.getMode() != null ? order.getMode().toString() : null;
            // Defaults are applied only when refresh is requested and the order has no string.
            // With refresh false, a null string still goes through parseAndSetParams as an empty
            // map, which resets inactive fields to their empty values.
            if (refresh && CoreUtils.isEmpty(algoParams)) {
                refreshParams();
            } else {
                parseAndSetParams(algoParams);
            }
        } else {
            hideAndClear();
        }
        return toInit;
    }

    /**
     * Returns order.getPrice() cast to a Map, only for an allowed order with a source and with
     * blank mode text. In every other case it returns null, so getParamsFor uses the editable
     * path.
     */
    private static Map extractParamMap(OrderDisplayModel order) {
        if (order == null || !order.isAllowed() || !order.hasSource()) {
            return null;
        }
        Object params = order.getPrice();
        if (CoreUtils.isEmpty(CoreUtils.toText(order.getMode())) && params != null) {
            return (Map) params;
        }
        return null;
    }

    /**
     * Splits the string on record separators and then each piece on the group separator. A piece
     * that does not yield exactly two parts is logged and skipped. Every field then reads its own
     * id from the resulting map, so fields without an entry fall back to their empty values in
     * applyParamValue.
     */
    private void parseAndSetParams(String algoParamsString) {
        Map params = new HashMap();
        if (!CoreUtils.isEmpty(algoParamsString)) {
            List<String> paramsArray = CoreUtils.split(algoParamsString, FixUtils.recordSeparator, true);

            for (String paramString : paramsArray) {
                List<String> keyValue = CoreUtils.split(paramString, FixUtils.groupSeparator, true);
                if (keyValue.size() == 2) {
                    params.put(keyValue.get(0), keyValue.get(1));
                } else {
                    MessageUtils.logError("AlgoAttributes.setAlgoParameters: incorrect key/vale par " + paramString);
                }
            }
        }
        for (AlgoParam paramField : this.params) {
            paramField.applyParamMap(params);
        }
    }

    /**
     * Defaults go first and the order token last, so token rules can override a default (a forced
     * string value, a disabled switch).
     */
    public void refreshParams() {
        for (AlgoParam param : params) {
            param.applyDefault();
        }
        applyOrderToken();
    }

    /**
     * Keeps the existing row views when the key set is unchanged and only rewrites their values.
     * Any added or removed key triggers a full rebuild of the label rows.
     */
    private void updateLabelRows(Map params) {
        if (CoreUtils.objectsEqual(labelRows.keySet(), params.keySet())) {
            for (Map.Entry param : (Set<Map.Entry>) params.entrySet()) {
                AlgoKeyValueRow paramRow = (AlgoKeyValueRow) labelRows.get(param.getKey());
                paramRow.setRowValue((String) param.getValue(), (String) param.getKey());
            }
        } else {
            labelRows.clear();
            rowContainer.removeAllViews();
            createLabelRows(params);
        }
    }

    /**
     * Contract shared by the four editable row types, so AlgoAttributes can load, default,
     * token-check and collect values without knowing the row type.
     */
    public interface AlgoParam {

        AlgoConfig.AlgoParameter getParameter();

        /**
         * Applies the order token to the read only mode and visibility of this parameter. The default implementation
         * does nothing.
         */
        default void applyOrderToken(OrderTypeToken orderType) {
        }

        /**
         * Applies the default value to the currently edited field.
         */
        void applyDefault();

        /**
         * Loads this field from a map of parameter id to string value, as produced by
         * parseAndSetParams.
         */
        void applyParamMap(Map params);

        /**
         * String form written into the FIX parameter string. Null or blank means the parameter is
         * left out.
         */
        String getStringValue();

        /**
         * Adds this field's entry to the map that buildParamString joins.
         */
        void collectParamValue(Map paramsMap);

        void setEditMode(boolean isEditMode);

        /** Id of an extra view of the parameter row; 0 when the row has none. */
        int getExtraResId();
    }

    /**
     * Free-text or choice parameter row. Its value is the raw string, and parse and format both
     * pass it through unchanged.
     */
    public static class AlgoStringParam extends PassThroughOrderBase implements AlgoParam {

        private final AlgoConfig.AlgoParameter param;

        AlgoStringParam(AlgoConfig.AlgoParameter param, OrderViewHost host, List legalStrings, View view,
                        int buttonResId, int rowId,
                        int inputViewId, ValueChangeListener valueChangeListener) {
            // The parameter's legal strings are passed to the base row as its allowed values.
            super(host, legalStrings, view, buttonResId, rowId, inputViewId, valueChangeListener);
            this.param = param;
            // Binding runs after construction of the base row, because the help button is looked
            // up in the row's button view.
            bindHelpButton(this, param);
        }

        /**
         * Ignored in every row type here; values reach these fields through setValue and the
         * map/default methods.
         */
        @Override
        public void applyValue(Object newValue) {
            //ignored
        }

        public AlgoConfig.AlgoParameter getParameter() {
            return param;
        }

        /**
         * enables/disabled default according to the order token mapping.
         */
        public void applyOrderToken(OrderTypeToken activeToken) {
            // The rules matching the active token are scanned in order until one gives a non-blank
            // value. A blank match does not stop the scan, so a later matching rule can still
            // supply a value.
            List<AlgoConfig.AlgoCondition> rules = param.getEnabledConditions();
            String newValue = null;
            if (MessageUtils.isNotEmptyCollection(rules)) {
                for (AlgoConfig.AlgoCondition rule : rules) {
                    if (CoreUtils.objectsEqual(rule.getOrderType(), activeToken)) {
                        newValue = rule.getConditionValue();
                        MessageUtils.logWithFlag(
                                String.format("AlgoStringParam.enabledConditions: %s (%s) set '%s' due '%s'",
                                        param.getParameterName(), param.getParameterId(), newValue, rule),
                                true);
                        if (CoreUtils.isNotBlank(newValue)) {
                            break;
                        }
                    }
                }
            }
            // A forced value replaces the current one and hides the row. With no forced value the
            // row is shown and keeps what it had.
            if (CoreUtils.isNotBlank(newValue)) {
                setValue(newValue);
            }
            setVisibleFlag(CoreUtils.isEmpty(newValue));
        }

        /**
         * A blank default leaves the current value unchanged.
         */
        @Override
        public void applyDefault() {
            if (CoreUtils.isNotBlank(param.getDefaultValue())) {
                setValue(param.getDefaultValue());
            }
        }

        @Override
        public void applyParamMap(Map params) {
            AlgoAttributes.applyParamValue(this, param, params);
        }

        @Override
        public String getStringValue() {
            return getFormattedValue();
        }

        @Override
        public void collectParamValue(Map paramsMap) {
            AlgoAttributes.storeParamValue(this, paramsMap);
        }

        @Override
        public String parseValue(String string) {
            return string;
        }

        @Override
        public String formatValue(Object value) {
            return identityString((String) value);
        }

        public String identityString(String value) {
            return value;
        }

        @Override
        public int getExtraResId() {
            return 0;
        }
    }

    /**
     * On/off parameter row. A token rule can disable it, which hides it and keeps it out of both
     * loading and collecting.
     */
    public static class AlgoSwitchField extends SwitchOrderEntry implements AlgoAttributes.AlgoParam {

        private final AlgoConfig.AlgoParameter param;
        /**
         * Set only by applyOrderToken, from the rules that match the current token.
         */
        private boolean disabled;

        AlgoSwitchField(AlgoConfig.AlgoParameter param, OrderEntryView2 activity, View viewGroup,
                        int rowId, int buttonResId, int inputResId, OrderEntryBase.ValueChangeListener valueChangeListener) {
            super(activity, viewGroup, rowId, buttonResId, inputResId, valueChangeListener);
            this.param = param;
            // Starts as FALSE rather than null, so getStringValue always has a value to format.
            setBooleanValue(Boolean.FALSE);
            bindHelpButton(this, param);
        }

        /**
         * A disabled switch reports itself invisible, whatever the base visibility is.
         */
        @Override
        public boolean isVisible() {
            return super.isVisible() && !disabled;
        }

        @Override
        public AlgoConfig.AlgoParameter getParameter() {
            return param;
        }

        /**
         * enables/disabled default according to the order token mapping.
         */
        @Override
        public void applyOrderToken(OrderTypeToken activeToken) {
            // Only a rule that both matches the token and is marked disabled disables the switch.
            // The first such rule decides, and no match re-enables it.
            List<AlgoConfig.AlgoCondition> rules = param.getEnabledConditions();
            boolean newDisabled = false;
            if (MessageUtils.isNotEmptyCollection(rules)) {
                for (AlgoConfig.AlgoCondition rule : rules) {
                    if (CoreUtils.objectsEqual(rule.getOrderType(), activeToken) && rule.isDisabled()) {
                        MessageUtils.logWithFlag(String.format("AlgoSwitchParam.enabledConditions: "
                                + "Hide %s (%s) due '%s'", param.getParameterName(), param.getParameterId(), rule),
                                true);
                        newDisabled = true;
                        break;
                    }
                }
            }
            // setReadOnly is called only when the disabled state actually changes.
            if (disabled != newDisabled) {
                disabled = newDisabled;
                setReadOnly(!disabled);
            }
        }

        /**
         * A non-blank default is sanitized and parsed as a FIX boolean. A blank default leaves the
         * switch as it is.
         */
        @Override
        public void applyDefault() {
            String value = param.getDefaultValue();
            if (CoreUtils.isNotBlank(value)) {
                setBooleanValue(parseValue(CoreUtils.sanitize(value)));
            }
        }

        @Override
        public Boolean parseValue(String value) {
            return FixTag.parseBoolean(value);
        }

        /**
         * Disabled switches ignore incoming values. Otherwise the value is set between
         * stopListening and startListening.
         */
        public void applyParamMap(Map params) {
            if (!disabled) {
                stopListening();
                AlgoAttributes.applyParamValue(this, param, params);
                startListening();
            }
        }

        @Override
        public String getStringValue() {
            return FixTag.formatBoolean(getSelectedValue());
        }

        /**
         * A disabled switch adds nothing, so its parameter is left out of the FIX string.
         */
        @Override
        public void collectParamValue(Map paramsMap) {
            if (!disabled) {
                AlgoAttributes.storeParamValue(this, paramsMap);
            }
        }

        @Override
        public void updateDisplayText(Object newValue) {
            setBooleanValueQuiet((Boolean) newValue);
        }

        public void setBooleanValueQuiet(Boolean newValue) {
        }

        /**
         * Null is stored as FALSE, so a parameter missing from a map turns the switch off.
         */
        public void setBooleanValue(Boolean newValue) {
            super.setValue(newValue == null ? Boolean.FALSE : newValue);
        }

        @Override
        public void applyValue(Object newValue) {
            //ignored
        }

        /**
         * Every generic setValue call is routed through setBooleanValue and its null-to-FALSE
         * rule.
         */
        @Override
        public void setValue(Object value) {
            setBooleanValue((Boolean) value);
        }

        @Override
        public int getExtraResId() {
            return 0;
        }
    }

    /**
     * Numeric parameter row for Double or Integer. Double.MAX_VALUE, like null or zero, stands for
     * no value, and min/max bounds are enforced only when they are set.
     */
    private static class AlgoNumberParam extends PriceEntryController implements AlgoAttributes.AlgoParam {

        private final AlgoConfig.AlgoParameter param;
        private final boolean isInteger;
        private final Price maxPrice;
        private final Price minPrice;
        private final OrderRulesResponse rules;

        AlgoNumberParam(AlgoConfig.AlgoParameter param, OrderEntryDataHolder dataHolder, AlgoHost host,
                        ArrayList wheelButtons, View view, int buttonResId, int rowId,
                        ValueChangeListener valueChangeListener, int inputResId, int plusMinusResId,
                        int plusResId, int minusResId) {
            super(dataHolder, host, wheelButtons, view, buttonResId, rowId, valueChangeListener,
                    inputResId, plusMinusResId, plusResId, minusResId);
            this.param = param;
            // Integer rows get a plain numeric keyboard, whole-number formatting and the wheel
            // dialog. Double rows use a 0.01 increment and decimal input.
            isInteger = MessageUtils.equalsIgnoreCaseSafe(param.getValueClassName(), "Integer");
            applyInputType();

            // The rules are fixed here. super.setRules is called directly because this class turns
            // its own setRules into a no-op.
            rules = isInteger ? OrderRulesResponse.createDefault()
                    : OrderRulesResponse.createWithPriceIncrement("0.01");
            super.setRules(rules);
            PriceRule priceRule = rules.getPriceRuleSet();
            maxPrice = (priceRule.createPrice(param.getMaxValue()));
            minPrice = (priceRule.createPrice(param.getMinValue()));
            // A minimum that is zero or max is not checked by isValid. In that case the price rule
            // is told to allow negatives.
            boolean allowNegative = MessageUtils.isZeroOrMax(minPrice.getValue());
            if (allowNegative) {
                priceRule.setAllowNegative(true);
            }

            // The row starts empty (MAX_VALUE), so nothing is collected until a value or default
            // is applied.
            setValue(Double.MAX_VALUE);
            bindHelpButton(this, param);
        }

        @Override
        public AlgoConfig.AlgoParameter getParameter() {
            return param;
        }

        @Override
        public OrderRulesResponse getRules() {
            return rules;
        }

        /**
         * The order of choice is: a parsed non-blank default, else the minimum when it is a real
         * bound and the parameter is required, else empty (MAX_VALUE). An unparsable default gives
         * 0. For example, a blank default, required, with min 5 gives 5.
         */
        public void applyDefault() {
            String defaultValueString = param.getDefaultValue();
            boolean allowNegative = !MessageUtils.isZeroOrMax(minPrice.getValue());
            double defaultValue = Double.MAX_VALUE;
            if (CoreUtils.isNotBlank(defaultValueString)) {
                PriceRule rule = rules.getPriceRuleSet();
                Price price = rule.parsePrice(defaultValueString);
                defaultValue = price != null ? price.getValue() : 0;
            } else if (allowNegative && param.isRequired()) {
                defaultValue = minPrice.getValue();
            }
            setValue(defaultValue);
        }

        /**
         * The maximum serves as the default rule handed to the editor dialog.
         */
        @Override
        public Price getDefaultRule() {
            return maxPrice;
        }

        @Override
        public boolean isValueAllowed(Object proValue) {
            return isValid((Double) proValue);
        }

        @Override
        public String formatValue(Object value) {
            return formatPrice((Double) value);
        }

        @Override
        public boolean isClearable() {
            return false;
        }

        @Override
        public boolean isFixed() {
            return true;
        }

        /**
         * Ignored so that callers cannot replace the rules fixed in the constructor.
         */
        @Override
        public void setRules(OrderRulesResponse rules) {
            //not modifiable
        }

        /**
         * Integer rows get the algo wheel dialog, which formats plain numbers. Double rows use the
         * base price dialog.
         */
        @Override
        public Dialog createDialog(Activity activity, View anchor, PriceRule priceRule, Price limitPrice,
                                      Price initialRule, boolean allowEdit) {
            if (isInteger) {
                return new AlgoNumberDialog(activity, priceRule, limitPrice, initialRule,
                        getDefaultRule(), this, null, getDataHolder().getOrderContext().contentView(),
                        anchor, false, getDataHolder(), allowEdit);
            }
            return super.createDialog(activity, anchor, priceRule, limitPrice, initialRule, allowEdit);
        }

        public void applyParamMap(Map params) {
            AlgoAttributes.applyParamValue(this, param, params);
        }

        /**
         * An empty value returns null and is not collected. Integers are truncated, so 7.9 is
         * written as 7. Doubles are formatted as prices.
         */
        @Override
        public String getStringValue() {
            Double value = getSelectedValue();
            return MessageUtils.isNullOrZeroOrMax(value) ? null : isInteger ? Integer.toString(value.intValue())
                    : formatPrice(value);
        }

        @Override
        public void collectParamValue(Map paramsMap) {
            AlgoAttributes.storeParamValue(this, paramsMap);
        }

        /**
         * For integer rows an empty value displays as an empty string instead of the MAX_VALUE
         * sentinel.
         */
        public String formatPrice(Double value) {
            return isInteger ? MessageUtils.isNullOrZeroOrMax(value) ? "" : String.valueOf(value.intValue())
                    : super.formatPrice(value);
        }

        @Override
        public Double computeDefault() {
            return 0.0;
        }

        /**
         * Only required parameters refuse to stay empty.
         */
        @Override
        public boolean allowsEmpty() {
            return !param.isRequired();
        }

        /**
         * An empty value is invalid only when the parameter is required. Otherwise a set value
         * must not exceed a set maximum and must not fall below a set minimum. For example, with
         * min 1 and max 10, 12 and 0.5 fail, 5 passes, and 0 passes when not required.
         */
        public boolean isValid(Double value) {
            if (MessageUtils.isNullOrZeroOrMax(value) && param.isRequired()) {
                return false;
            }

            double maxValue = maxPrice.getValue();
            boolean tooBig = !MessageUtils.isNullOrZeroOrMax(value) && !MessageUtils.isZeroOrMax(maxValue)
                    && value > maxValue;
            if (tooBig) {
                return false;
            }

            double minValue = minPrice.getValue();
            return MessageUtils.isNullOrZeroOrMax(value) || MessageUtils.isZeroOrMax(minValue)
                    || !(value < minValue);
        }

        /**
         * Rows without an input view keep the layout's input type.
         */
        private void applyInputType() {
            TextView input = getInputView();
            if (input == null) {
                return;
            }
            if (isInteger) {
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else {
                input.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
            }
        }

        public int getInputViewId() {
            return ViewIds.algo_switch;
        }

        @Override
        public void applyValue(Object value) {
            //ignored
        }

        @Override
        public int getExtraResId() {
            return 0;
        }
    }

    /**
     * Wheel editor for integer parameters. It differs from the base dialog only in formatting
     * wheel values with OrderRulesResponse.formatPlain.
     */
    public static class AlgoNumberDialog extends OrderWheelEditorDialog {
        public AlgoNumberDialog(Activity activity, PriceRule priceRule, Price limitPrice, Price initialRule,
                                Price rule, OrderEditableField orderField, Record record, ViewGroup wheelParent,
                                View initialView, boolean showWheelSettings, OrderSideProvider dataHolder,
                                boolean allowEdit) {
            super(activity, priceRule, limitPrice, initialRule, rule, orderField, record,
                    wheelParent, initialView, showWheelSettings, dataHolder, allowEdit);
        }

        @Override
        public PriceWheelController2 createWheelView(ViewGroup wheelContainer, double pixelsPerView,
                                                        PriceRule priceRule, Record initialFieldValue,
                                                        boolean showWheelSettings, OrderSideProvider dataHolder,
                                                        OrderEditableField editableField, boolean allowEdit) {
            return new PriceWheelController2(wheelContainer, pixelsPerView, priceRule, initialFieldValue,
                    showWheelSettings, dataHolder, editableField, allowEdit) {
                @Override
                public String formatValue(double value) {
                    return OrderRulesResponse.formatPlain(value);
                }
            };
        }
    }

    /**
     * Time parameter row. Its value is carried as epoch milliseconds in text form, and it is kept
     * in manual time mode.
     */
    public static class AlgoTimeParam extends OrderTimeField implements AlgoAttributes.AlgoParam {

        private final AlgoConfig.AlgoParameter param;

        AlgoTimeParam(AlgoConfig.AlgoParameter param, OrderModeSupport host, Activity activity,
                      View container, int buttonResId, int rowId, ValueChangeListener valueChangeListener) {
            super(host, activity, container, buttonResId, rowId, valueChangeListener);
            this.param = param;
            // The row starts empty with the clear button hidden. applyDefaultNow then applies the
            // base class's default.
            setCalendarValue(null);
            getClearButton().setVisibility(View.GONE);
            applyDefaultNow();
            bindHelpButton(this, param);
        }

        @Override
        public AlgoConfig.AlgoParameter getParameter() {
            return param;
        }

        /**
         * Only a default that parses to a usable time replaces the current value. Blank, zero or
         * max defaults leave the value unchanged.
         */
        @Override
        public void applyDefault() {
            String defaultValueString = param.getDefaultValue();
            Calendar defaultValue = null;
            if (CoreUtils.isNotBlank(defaultValueString)) {
                defaultValue = parseValue(defaultValueString);
            }
            if (defaultValue != null) {
                setCalendarValue(defaultValue);
            }
        }

        /**
         * @return null for an empty, zero or maximal time value.
         */
        public Calendar parseValue(String params) {
            if (CoreUtils.isEmpty(params)) {
                return null;
            }
            // The text is parsed as a rounded long of epoch milliseconds. For example, "1000"
            // gives a calendar 1000 ms after the epoch, and a zero or max value gives null.
            long value = NumberUtils.parseLongRounded(params);
            if (MessageUtils.isZeroOrMaxLong(value)) {
                return null;
            }
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(value);
            return calendar;
        }

        @Override
        public void applyValue(Object newValue) {
            //ignored
        }

        @Override
        public void setValue(Object value) {
            setCalendarValue((Calendar) value);
        }

        /**
         * Every set, including null, switches the field back to manual mode.
         */
        @Override
        public void setCalendarValue(Calendar calendar) {
            super.setCalendarValue(calendar);
            setManualMode();
        }

        @Override
        public void applyParamMap(Map params) {
            AlgoAttributes.applyParamValue(this, param, params);
        }

        /**
         * Written back as epoch milliseconds, so parseValue can read it again.
         */
        @Override
        public String getStringValue() {
            Calendar value = getSelectedValue();
            return value != null ? Long.toString(value.getTime().getTime()) : null;
        }

        @Override
        public void collectParamValue(Map paramsMap) {
            AlgoAttributes.storeParamValue(this, paramsMap);
        }

        @Override
        public int getExtraResId() {
            return 0;
        }
    }

    /**
     * Read-only row for one key and value. It is an inner class because it inflates through the
     * outer inflater straight into rowContainer.
     */
    private class AlgoKeyValueRow {
        private TextView valueView;

        AlgoKeyValueRow(String key, String value) {
            // Inflated against rowContainer for its layout parameters but not attached, then added
            // explicitly below.
            ViewGroup row = (ViewGroup) inflater.inflate(LayoutIds.algo_value_row, rowContainer, false);
            TextView keyView = (TextView) row.findViewById(ViewIds.label);
            keyView.setText(key);
            valueView = (TextView) row.findViewById(ViewIds.value);
            setRowValue(value, key);
            rowContainer.addView(row);

            // The key view's description uses the key, with key + "_VALUE" passed as the second
            // identifier.
            BaseUIUtil.setDescriptionByMode(keyView, key, key + "_VALUE");
        }

        public void setRowValue(String value, String key) {
            valueView.setText(value);
            BaseUIUtil.setDescriptionByMode(valueView, value, key + "_VALUE");
        }
    }
}
