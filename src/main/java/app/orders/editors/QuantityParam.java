/*
 * Edits an order's quantity either as a share count or as a cash amount, and converts, formats,
 * parses and validates it against the current rules response. setRules stores the rules code and
 * recomputes the shared `increment` field and the keyboard type. recalculateQuantity runs when the
 * mode changes: it relabels the row, recomputes `increment` and converts the held value.
 * `increment` also configures the stepper in updateStepperState and sets the step size in
 * applyIncrement. The nested QtyIncrementRules stepper replaces its stepping ranges with a fixed
 * table in non-crypto cash mode.
 */
package app.orders.editors;

import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.util.Range;
import android.widget.EditText;

import control.SecurityEventType;
import control.OrderTicket;

import account.Account;

import text.CoreUtils;

import app.contract2.SecType;
import app.compat.AndroidResources;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.UnknownFormatConversionException;

import dialog2.OrderEditorState;

import orders.OrderRulesResponse;
import orders.OrderType;
import orders.CodeLabel;
import orders.OrderDisplayModel;

import app.shared.activity.orders.BaseOrderEntryDataHolder;
import app.shared.activity.orders.CryptoDisplayRule;
import app.shared.activity.orders.OrderParamValueHolder;
import app.shared.activity.orders.OrderUtils;
import sab.gt.shared.activity.orders.orderentry.Oe2EditorType;
import app.shared.activity.orders.OrderEntryView;
import app.shared.activity.orders.OrderViewBuilder;
import sab.gt.shared.orders.OrderStatus;
import app.shared.ui.component.PriceLadder;
import app.shared.ui.component.ScaledAxisFormatter;
import app.shared.util.BaseUIUtil;

import utils.NumberUtils;
import utils.StringHelper;
import utils.MessageUtils;

import sab.gt.app.R;

public class QuantityParam extends BaseOrderEditor {

    /**
     * Boxed zero used as the quantity when parsing fails or no value is set, and as the stepper's
     * starting last price.
     */
    public static final Double ZERO_VALUE = (double)0;

    /**
     * updateStepperState reconfigures this single stepper before each use, and getStepper hands
     * out only copies of it.
     */
    public final PriceLadder stepper;
    /**
     * Step size for quantity changes. It starts at 0.01 until updateIncrement replaces it from the
     * rules, with 100 used when the rules give null or zero.
     */
    public Double increment = 0.01;
    /**
     * Set from the rules response in setRules and passed to formatAmount; it stays null until
     * rules arrive.
     */
    public String rulesCode;

    public String tooltip;
    public String note;

    /**
     * Parser for typed quantities, set up by the initializer below with FLOOR rounding, at least
     * one integer digit, at least two fraction digits and no grouping separator.
     */
    public final DecimalFormat formatter = NumberUtils.newFormat();
    {
        formatter.setRoundingMode(RoundingMode.FLOOR);
        formatter.setMinimumIntegerDigits(1);
        formatter.setMinimumFractionDigits(2);
        formatter.setGroupingUsed(false);
    }

    public QuantityParam(OrderEditorState editorState, OrderViewBuilder viewBuilder) {
        super(editorState, viewBuilder);
        // The stepper starts at zero with a minimum of 0.01; updateStepperState later overwrites
        // its step, minimum and last price.
        stepper = new QtyIncrementRules(ZERO_VALUE, 0.01, editorState);
    }

    /**
     * Passing true switches to cash mode and false switches to share mode, and the held value is
     * converted with the data source's increment as the rate: it is multiplied going to cash and
     * divided going to shares. The result is then snapped to a multiple of a divisor and stored.
     * For example, going to shares with a held value of 1050, a rate of 10 and `increment` 100
     * gives 105, which snaps to round(1.05)*100 = 100.
     */
    public void recalculateQuantity(boolean newCashMode) {
        updateLabel(newCashMode);
        updateIncrement();
        getRow().setCashMode(newCashMode);

        OrderParamValueHolder holder = (OrderParamValueHolder) getCurrentHolder();
        // The label, increment and row mode are updated before this check, so they change even
        // when no value is held. Double.MAX_VALUE is treated like an absent value.
        if (CoreUtils.isEmptyObject(holder) || ((holder.getValue() == null) || (((Double) holder.getValue()) == Double.MAX_VALUE))) {
            return;
        }
        Double rawValue = (Double) holder.getValue();
        Double rawIncrement = getDataSource().getIncrement();
        // A null, zero or maximum rate is replaced by 1.0, so the value passes through unscaled
        // and no division by zero occurs.
        if (MessageUtils.isNullOrZeroOrMax(rawIncrement)) {
            rawIncrement = 1.0;
        }

        double price;
        Double divisor;
        if (!newCashMode) {
            // Without fractional support the share count is floored, e.g. 250 / 30 = 8.33 becomes
            // 8.
            boolean allowFraction = isFractionalAllowed();
            price = rawValue / rawIncrement;
            if (!allowFraction) {
                price = Math.floor(price);
            }
            // Share mode snaps to the `increment` that updateIncrement set a few lines above.
            divisor = increment;
        } else {
            OrderRulesResponse rules = getRulesResponse();
            price = rawValue * rawIncrement;
            // Cash mode snaps to the rules' cash increment; when there are no rules or no cash
            // increment the divisor is null and no snapping happens.
            Integer multiple = rules != null ? rules.getCashIncrement() : null;
            divisor = multiple != null ? multiple.doubleValue() : null;
        }

        // Values at or below the divisor are kept as they are; larger values round to the nearest
        // multiple. With divisor 100, 149 becomes 100 and 150 becomes 200.
        if (divisor != null && price > divisor) {
            price = Math.round(price / divisor) * divisor;
            price = Math.max(price, divisor);
        }

        // The result is a whole number unless fractional shares are allowed.
        holder = new OrderParamValueHolder((!newCashMode && isFractionalAllowed()) ? price : (double) Math.round(price));
        setValue(holder);
        // Runs after setValue so that a fractional result can switch the keyboard to decimal
        // entry.
        updateInputType();
    }

    @Override
    public OrderEntryView createViewBinder(OrderViewBuilder viewBuilder) {
        return new QtyModeEditor(Oe2EditorType.QUANTITY, this, viewBuilder);
    }

    /**
     * Brings the stepper up to date first, then returns a copy made through QtyIncrementRules'
     * copy constructor, which keeps the same editor state reference.
     */
    public PriceLadder getStepper() {
        updateStepperState();
        return stepper.copy();
    }

    @Override
    public String formatValue(Object value) {
        return formatHolder((OrderParamValueHolder) value);
    }

    /**
     * Sanitizes the text, trims it, strips bidi characters and keeps only the numeric characters
     * before parsing with `formatter`. A NumberFormatException or ParseException yields a holder
     * of 0 rather than an error.
     */
    @Override
    public OrderParamValueHolder parseValue(String string) {
        String strippedText;
        Double result = ZERO_VALUE;
        try {
            strippedText = CoreUtils.sanitize(string);
            strippedText = BaseUIUtil.stripBidiChars(strippedText.trim());
            Number number = formatter.parse(StringHelper.keepNumeric(strippedText));
            result = number.doubleValue();
        } catch (NumberFormatException | ParseException e) {
            // preserve the default quantity when numeric parsing fails
        }

        return new OrderParamValueHolder(result);
    }

    @Override
    public void applyOrderValue(OrderDisplayModel orderDisplayModel) {
        // The quantity is read from the model's ratio field. A Double is used as is; anything else
        // goes through text parsing, so text that cannot be parsed becomes 0.
        Object quantityValue = orderDisplayModel.getRatio();
        OrderParamValueHolder holder;
        if (quantityValue instanceof Double) {
            holder = new OrderParamValueHolder((Double) quantityValue);
        } else {
            holder = parseValue(CoreUtils.toText(quantityValue));
        }
        setValue(holder);

        // The editor becomes read-only only when it is currently editable, a stop value is present
        // and isPreSubmitted returns true for the reference text. A null reference is passed to
        // isPreSubmitted as null.
        setEditable(!isEditable() || orderDisplayModel.getStopValue() == null ||
                !OrderStatus.isPreSubmitted(orderDisplayModel.getReference() != null ? orderDisplayModel.getReference().toString() : null));

        // The pending flag supplies the starting mode choice; if it stays null, the state's mode
        // is left untouched.
        Boolean inCashMode = orderDisplayModel.isPending();
        OrderEditorState editorState = getDataSource();

        // A crypto display rule, when present, decides the amount mode
        CryptoDisplayRule rule = editorState.getCryptoDisplayRule();
        if (rule != null) {
            inCashMode = rule.isAmountMode();
        }

        // Once the mode is known it is written to the state, and the held value is pushed to the
        // editor again.
        if (inCashMode != null) {
            editorState.setAmountMode(inCashMode);

            if (getCurrentHolder() != null){
                pushValueToEditor((OrderParamValueHolder) getCurrentHolder());
            }
        }
    }

    @Override
    public boolean isValueAllowed(Object objectValue) {
        OrderParamValueHolder value = (OrderParamValueHolder) objectValue;

        return isValidQuantity(value);
    }

    /**
     * Only a value that OrderUtils.isFiniteValue accepts passes; a null holder sends null to that
     * check.
     */
    public boolean isValidQuantity(OrderParamValueHolder quantityValueHolder) {

        Double value = null;

        if (quantityValueHolder != null) {
            value = (Double) quantityValueHolder.getValue();
        }

        return OrderUtils.isFiniteValue(value);
    }

    @Override
    public int getLayoutResId() {
        return R.id.hidden_focus_requester_qty;
    }

    /**
     * Crypto, options and bag contracts always get the plain quantity label, whatever the mode.
     */
    public final CharSequence getQuantityLabel(boolean cashMode) {
        SecType contractType = getDataSource().getContractType();
        CharSequence result;

        if (SecType.isCrypto(contractType) || SecType.isOptions(contractType) || SecType.isBagType(contractType)) {
            result = AndroidResources.getString(R.string.QUANTITY);
        } else if (cashMode) {
            result = buildQuantityLabel();
        } else {
            result = buildDefaultLabel();
        }
        return result;
    }

    /**
     * Needs a rules response. Without a currency it falls back to the short quantity string. When
     * the row offers a mode change, the currency code inside the formatted label, located with
     * indexOf, is tinted with the view's colour.
     */
    public final CharSequence buildQuantityLabel() {
        String qtyCode = getRulesResponse().getCurrency();

        if (!CoreUtils.isNotEmpty(qtyCode)) {
            return AndroidResources.getString(R.string.QTY_);
        }
        String fullLabel = AndroidResources.getFormattedString(R.string.QTY_CURRENCY, qtyCode);
        CharSequence value = fullLabel;

        if (((QtyModeEditor) getRow()).shouldShowQtyModeChange()) {

            int currencyStart = fullLabel.indexOf(qtyCode);
            value = new SpannableString(value);
            ((SpannableString) value).setSpan(new ForegroundColorSpan(BaseUIUtil.getViewColor(getView())), currencyStart, currencyStart + qtyCode.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return value;
    }

    /**
     * Tints the whole label, rather than just a currency code, when the row offers a mode change.
     */
    public final CharSequence buildDefaultLabel() {
        CharSequence result = AndroidResources.getString(R.string.QUANTITY);

        if (((QtyModeEditor) getRow()).shouldShowQtyModeChange()) {
            result = new SpannableString(result);
            ((SpannableString) result).setSpan(new ForegroundColorSpan(BaseUIUtil.getViewColor(getView())), 0,
                    ((SpannableString) result).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return result;
    }

    /**
     * Returns the rules' minimum lot size (0 when null) only when the data source reports
     * precision; updateStepperState passes it to the stepper as the rule code.
     */
    public int getPrecision() {
        if (getDataSource().hasPrecision()) {
            int minLotSize = MessageUtils.intOrDefault(getRulesResponse().getMinLotSize(), 0);

            return minLotSize;
        }
        return 0;
    }

    public BaseOrderEntryDataHolder.ControlType getControlType() {
        return BaseOrderEntryDataHolder.ControlType.QUANTITY;
    }

    @Override
    public void applyToView(Object parsedOrderValue) {
        showValue((OrderParamValueHolder) parsedOrderValue);
    }

    @Override
    public CodeLabel getDefaultEntryData() {
        return BaseOrderEntryDataHolder.QUANTITY_PARAM;
    }

    /**
     * The input is enabled outside cash mode or when isBlockedByRecord holds, and in either case
     * only if canSubmitQuantity passes.
     */
    public final void updateEnabled() {
        setViewEnabled((!getDataSource().isCashMode() || isBlockedByRecord()) && canSubmitQuantity());
    }

    /**
     * Returns OrderUtils.isCashQuantityModeAllowed for the order type, rules and account, plus the
     * security type of the record or snapshot, which is null when there is neither.
     */
    public boolean isBlockedByRecord() {
        OrderEditorState editorState = getDataSource();
        SecType contractType = null;

        OrderTicket record = editorState.getRecordOrSnapshot();
        if (record != null) {
            contractType = SecType.fromCode(record.getSecType());
        }

        return OrderUtils.isCashQuantityModeAllowed(editorState.getOrderType(), getRulesResponse(), editorState.getAccount(), contractType, false);
    }

    @Override
    public void refreshView() {
        super.refreshView();

        updateLabel(getDataSource().isCashMode());
    }

    /**
     * Chooses decimal entry when isFOrSType holds for the side and security type, when fractional
     * quantity applies, or when the held value has a fraction; otherwise it chooses whole-number
     * entry. The security type is UNKNOWN when there is no record.
     */
    public void updateInputType() {
        EditText edit = (EditText) getInputView();

        OrderEditorState editorState = getDataSource();
        SecType contractType = SecType.UNKNOWN;

        if (editorState.record() != null) {
            contractType = SecType.fromCode(editorState.record().getSecType());
        }

        Double quantityValue = null;
        if (getCurrentHolder() != null) {
            quantityValue = (Double) ((OrderParamValueHolder) getCurrentHolder()).getValue();
        }

        int uiEventType;
        if (OrderUtils.isFOrSType(editorState.side(), contractType) || isFractionalQuantity() || PriceLadder.isFractional(quantityValue)) {
            uiEventType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
        } else {
            uiEventType = InputType.TYPE_CLASS_NUMBER;
        }
        edit.setInputType(uiEventType);
    }

    /**
     * The base class applies the value first, then the row text is overwritten with
     * formatQuantity, whose output depends on whether the edit field has focus.
     */
    public void showValue(OrderParamValueHolder value) {
        super.applyToView(value);

        ImpactOrderRow row = getRow();

        if (row != null) {
            row.setDisplayText(formatQuantity((Double) value.getValue(), row.getEditView().hasFocus()));
        }
    }

    /**
     * Always false for crypto; otherwise true in cash mode or when isBlockedByRecord holds.
     */
    public boolean isQuantityEditable() {
        OrderEditorState editorState = getDataSource();
        return !SecType.isCrypto(editorState.getContractType()) && (editorState.isCashMode() || isBlockedByRecord());
    }

    /**
     * Requires a holder and the base class's value check. When rules exist, the quantity must also
     * not break the size increment, the auction minimum or the odd-lot rule; without rules the
     * base check alone decides.
     */
    public final boolean canSubmitQuantity() {
        OrderParamValueHolder holder = (OrderParamValueHolder) getCurrentHolder();
        if (holder == null) {
            return false;
        }
        Double qty = (Double) holder.getValue();

        boolean result = super.isValueAllowed(holder);

        OrderRulesResponse rules = getRulesResponse();

        if (result && rules != null) {
            OrderEditorState editorState = getDataSource();
            OrderType orderType = editorState.getOrderType();
            Account account = editorState.getAccount();

            result = !rules.violatesSizeIncrement(orderType, qty)
                    && !rules.violatesAuctionMinimum(qty)
                    && !rules.violatesOddLotRule(account, qty, editorState.getContractType());
        }

        return result;
    }

    /**
     * In cash mode, crypto uses the rules' cash increment and everything else uses 500. In share
     * mode the share increment is truncated to an int, so 0.5 becomes 0 and then falls back to
     * 100. A rules response is needed for crypto and for share mode.
     */
    public final void updateIncrement() {
        OrderRulesResponse rules = getRulesResponse();
        boolean cashMode = getDataSource().isCashMode();
        Integer newIncrement;
        boolean isCrypto = SecType.isCrypto(getDataSource().getContractType());
        Integer cryptoStep = isCrypto ? rules.getCashIncrement() : Integer.valueOf(500);
        newIncrement = cashMode ? cryptoStep : Integer.valueOf(rules.getShareIncrement().intValue());

        if (MessageUtils.isNullOrZero(newIncrement)) {
            newIncrement = 100;
        }

        MessageUtils.logInfo(String.format("ImpactOrderParamQty.setupIncrement: %s-> increment=%s",
                cashMode ? "Dollar QTY " : "Shares QTY", newIncrement));
        increment = newIncrement.doubleValue();
    }

    /**
     * Cash-quoted contracts choose the label by side alone: the currency label for buys and the
     * default label otherwise, ignoring cashMode.
     */
    public void updateLabel(boolean cashMode) {
        SecType contractType = getDataSource().getContractType();
        CharSequence labelText;
        if (SecType.isCashQuoted(contractType)) {
            labelText = SecurityEventType.fromCode(getDataSource().side()).isBuy() ? buildQuantityLabel() : buildDefaultLabel();
        } else {
            labelText = getQuantityLabel(cashMode);
        }
        getRow().getButtonView().setTextValue(labelText);
    }

    /**
     * Returns null when there are no rules or no value. Otherwise OrderUtils builds the rejection
     * text from the quantity, its focus-aware display text, the account, order type, rules, cash
     * mode and contract type.
     */
    public String buildSummary() {
        OrderRulesResponse rules = getRulesResponse();

        OrderParamValueHolder holder = (OrderParamValueHolder) getCurrentHolder();
        if (rules == null || holder == null) {
            return null;
        }

        OrderEntryView view = getRow();
        boolean hasFocus = (view != null) && view.getEditView().hasFocus();
        Double qty = (Double) holder.getValue();

        return OrderUtils.getOrderRejectionMessage(qty, formatQuantity(qty, hasFocus),
                getDataSource().getAccount(), getDataSource().getOrderType(), rules,
                getDataSource().isCashMode(), null,
                getDataSource().getContractType(), false);
    }

    @Override
    public void updateVisibility() {
        super.updateVisibility();
        // The enabled state is recomputed after every visibility update.
        updateEnabled();
    }

    /**
     * The current holder must be non-null; a null value counts as 0. When the freshly configured
     * stepper needs rebuilding, it is rebuilt around the value and its snapPrice result replaces
     * the step. The value is then rounded to a multiple of the step in the direction of travel,
     * the step is added or subtracted through the clamped helpers, and the result is shown and
     * announced for accessibility.
     */
    @Override
    public void applyIncrement(boolean directionUp) {
        OrderParamValueHolder holder = (OrderParamValueHolder) getCurrentHolder();

        Double value = (Double) holder.getValue();
        if (value == null) {
            value = ZERO_VALUE;
        }

        Double step = increment;
        updateStepperState();

        if (stepper.needsRebuild()) {
            stepper.setLastPrice(value).setStep(step);
            stepper.rebuild();
            step = stepper.snapPrice(value, directionUp);
        }
        value = OrderUtils.roundToMultiple(value, step, directionUp);

        double newValue = directionUp
                ? ScaledAxisFormatter.getClampedSum(value, step, false, false)
                : ScaledAxisFormatter.getClampedDifference(value, step, false, true);

        showValue(new OrderParamValueHolder(newValue));

        EditText edit = (EditText) getRow().getEditView();
        edit.announceForAccessibility(AndroidResources.getFormattedString(R.string.ACCESSIBILITY_VALUE_UPDATED,
                getQuantityLabel(getDataSource().isCashMode()), newValue));
    }

    /**
     * A null holder or null value formats as 0, using the contract type, side and the rules'
     * quantity rule.
     */
    public String formatHolder(OrderParamValueHolder holderValue) {
        double value = holderValue != null ? MessageUtils.doubleOrDefault((Double) holderValue.getValue(), 0.0) : 0;
        return OrderRulesResponse.formatQuantity(value, getDataSource().getContractType(), getDataSource().side(), getRulesResponse().getQuantityRule());
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getTooltip() {
        return tooltip;
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    /**
     * Applies only when fractional orders are allowed and either the contract is crypto or the
     * editor is in share mode.
     */
    public boolean isFractionalQuantity() {
        return isFractionalAllowed() && (SecType.isCrypto(getDataSource().getContractType()) || !getDataSource().isCashMode());
    }

    /**
     * Requires a current holder. The minimum is `increment`, except in non-crypto cash mode where
     * it is 1000. Custom steps come from canAffordQuantity, the rule code from getPrecision, and
     * the precision from the rules' required multiple.
     */
    public final void updateStepperState() {
        OrderParamValueHolder holder = (OrderParamValueHolder) getCurrentHolder();
        Double currentValue = (Double) holder.getValue();

        boolean qtyCryptoMode = SecType.isCrypto(getDataSource().getContractType());
        double minValue = qtyCryptoMode ? increment : getDataSource().isCashMode() ? 1000 : increment;
        stepper.setLastPrice(currentValue).setStep(increment).setMinValue(minValue).setCustomSteps(canAffordQuantity())
                .setRuleCode(getPrecision()).setPrecision(getRulesResponse().getRequiredMultiple());
    }

    /**
     * Always true in cash mode. In share mode it is true when the required multiple is null, zero
     * or below `increment`: multiple 50 with increment 100 gives true, and 100 with 100 gives
     * false.
     */
    private boolean canAffordQuantity() {
        OrderEditorState editorState = getDataSource();

        if (editorState.isCashMode()) {
            return true;
        }

        boolean rez;

        Integer allowedQty = getRulesResponse().getRequiredMultiple();
        Double qtyStepIncrement = increment != null ? increment : 0;

        rez = MessageUtils.isNullOrZero(allowedQty) || (allowedQty < qtyStepIncrement);

        return rez;
    }

    /**
     * The result of OrderUtils.isOrderAllowed for the rules, account, order type and contract type
     * is used here as the fractional-quantity switch.
     */
    private boolean isFractionalAllowed() {
        OrderEditorState state = getDataSource();
        return OrderUtils.isOrderAllowed(getRulesResponse(), state.getAccount(), state.getOrderType(), state.getContractType());
    }

    /**
     * Null formats as an empty string. Crypto uses formatDisplay in QUANTITY mode with the
     * record's quantity format, so a record is needed. Other contracts use the full amount format
     * only while canSubmitQuantity passes and plain formatting otherwise. An
     * UnknownFormatConversionException falls back to Double.toString.
     */
    public String formatQuantity(Double quantity, boolean hasFocus) {
        try {
            if (quantity == null) {
                return "";
            }

            OrderEditorState state = getDataSource();

            if (SecType.isCrypto(state.getContractType())) {
                OrderRulesResponse.QuantityDisplayMode qtyMode = OrderRulesResponse.QuantityDisplayMode.QUANTITY;

                return OrderRulesResponse.formatDisplay(quantity, hasFocus, state.getContractType(),
                        state.side(), qtyMode, state.record().getQuantityFormat(), "");
            } else {
                OrderRulesResponse rules = getRulesResponse();

                if (canSubmitQuantity()) {
                    SecType contractType = state.getContractType();

                    return OrderRulesResponse.formatAmount(quantity, hasFocus, rulesCode, contractType,
                            rules.getCurrency(), state.isCashMode(), state.side(), true, rules.getQuantityRule());
                } else {
                    return OrderRulesResponse.formatPlain(quantity);
                }
            }
        } catch (UnknownFormatConversionException e) {
            return quantity.toString();
        }
    }

    /**
     * The rules response must be non-null; after the base class stores it, the rules code,
     * increment and input type are refreshed in that order.
     */
    @Override
    public void setRules(OrderRulesResponse rulesResponse) {
        super.setRules(rulesResponse);

        rulesCode = rulesResponse.getRulesCode();
        updateIncrement();
        updateInputType();
    }

    /**
     * Quantity stepper that keeps the editor state so its ranges can follow the current mode;
     * copies share that same state.
     */
    public static class QtyIncrementRules extends PriceLadder {
        public final OrderEditorState context;

        public QtyIncrementRules(Double lastPrice, double minValue, OrderEditorState editorState) {
            super(lastPrice, minValue);

            this.context = editorState;
        }

        public QtyIncrementRules(QtyIncrementRules qtyIncrementRules) {
            super(qtyIncrementRules);

            context = qtyIncrementRules.context;
        }

        @Override
        public PriceLadder copy() {
            return new QtyIncrementRules(this);
        }

        /**
         * In share mode or for crypto the base ranges apply. In non-crypto cash mode a fixed list
         * of five range and value pairs is returned instead, regardless of tickIncrement.
         */
        @Override
        public List<Pair<Range<Double>, Double>> tenStepRanges(double tickIncrement) {

            if (!context.isCashMode() || SecType.isCrypto(context.getContractType())) {
                return super.tenStepRanges(tickIncrement);
            }

            List<Pair<Range<Double>, Double>> result = new ArrayList<>();
            result.add(new Pair<>(new Range<>(1.0, 2.0), 9D));
            result.add(new Pair<>(new Range<>(10.0, 11.0), 10D));
            result.add(new Pair<>(new Range<>(20.0, 21.0), 30D));
            result.add(new Pair<>(new Range<>(50.0, 51.0), 50D));
            result.add(new Pair<>(new Range<>(100.0, 901.0), 100D));
            return result;
        }
    }
}
