/*
 * Models each kind of order condition as an enum constant that bundles its key, icon and the
 * behaviour of a condition cell: titles and headers, how the input field is set up, parsed and
 * checked, which market data text is shown, how a new condition is seeded and which fields go into
 * the result. getInitialUIOrderConditionParam seeds a UiOrderConditionParam. saveInputCellValue
 * and getInputCellValue convert between the edit text and that param's type-specific field, and
 * isInputCellFilled checks it. getCleanOrderConditionParamForResult trims an OrderConditionParam
 * down to the fields the type uses. Contract-based types read the shared Control singleton's
 * record for the condition's contract id, and the base class gives defaults (null, false, true or
 * a pass-through) that each constant overrides only where it differs; fromKey maps a key back to
 * its constant.
 */
package app.activity.orders.orderconditions

import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import androidx.annotation.DrawableRes
import app.activity.orders.orderconditions.IConditionItem.ConditionItemType
import app.compat.AndroidResources
import control.Control
import java.text.NumberFormat
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Locale
import res.Drawables
import res.StringIds2
import utils.NumberUtils
import utils.TextSpanUtils

/**
 * Enum class to contain basic information and getters for each order condition type
 */
@Suppress("ReturnCount", "MagicNumber")
enum class OrderConditionType(
    val key: String,
    @DrawableRes val iconResId: Int
) {
    /**
     * Compares the contract's last price with a decimal the user enters; it is the only constant
     * that overrides isReadyToDisplay and the only one that carries triggerMethodId into the
     * result.
     */
    LAST_PRICE(
        key = "LAST",
        iconResId = Drawables.ic_condition_price
    ) {

        override fun availableConditionRowTitle(): String = AndroidResources.getString(StringIds2.condition_title_price)

        // No signed flag is set, unlike CHANGE_PERCENT and FEE_RATE, so the keypad is requested
        // for unsigned decimals.
        override fun inputCellInputType(uiOrderConditionParam: UiOrderConditionParam): Int =
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL

        // Shows the stored Double with Kotlin's toString, so 12.5 reads back as "12.5" and an
        // unset price as an empty field.
        override fun getInputCellValue(param: UiOrderConditionParam): String = param.price?.toString().orEmpty()

        override fun saveInputCellValue(param: UiOrderConditionParam, newValueString: String) {
            // Text that does not parse, such as "" or "1.2.3", stores null, which makes
            // isInputCellFilled return false.
            param.price = newValueString.toDoubleOrNull()
        }

        // New price conditions start on "<=" with no price, so the field stays empty until
        // tryPrefillInitialValueBasedOnCurrentMarketData writes one.
        override fun getInitialUIOrderConditionParam(contractTimeZoneString: String): UiOrderConditionParam = UiOrderConditionParam(
            valueOp = "<=",
            contractTimeZoneString = contractTimeZoneString
        )

        override fun getMarketDataSpannable(
            item: ConditionCellItem,
            context: Context
        ): Spannable {
            // Reads the Control singleton's record for the condition contract id held in the UI
            // param, not for any other contract.
            val record = Control
                .getInstance()
                .getRecordByConid(item.uiOrderConditionParam.conditionCondIdEx)
            return TextSpanUtils.helper.marketDataSpannable(
                record,
                context
            )
        }

        // Rebuilds the param with only contract, trigger method, operator and price, so values
        // left from other condition types in the same object are not passed on.
        override fun getCleanOrderConditionParamForResult(orderConditionParam: OrderConditionParam): OrderConditionParam {
            return orderConditionParam.run {
                OrderConditionParam(
                    conidEx = conidEx,
                    triggerMethodId = triggerMethodId,
                    valueOp = valueOp,
                    price = price
                )
            }
        }

        // A price alone is not enough; a trigger method must also be chosen.
        override fun isInputCellFilled(param: UiOrderConditionParam): Boolean =
            param.price != null && param.triggerMethodId != null

        override fun isReadyToDisplay(item: ConditionCellItem): Boolean {
            // Ready once the price rule request has returned a response or is marked failed, and
            // both the selected trigger method and the list of available ones are known; a failed
            // result also counts as ready.
            return (item.marketDataParam.conditionPriceRuleResult?.orderRulesResponse != null || item.marketDataParam.conditionPriceRuleResult?.isFailed == true) &&
                item.uiOrderConditionParam.triggerMethodId != null &&
                item.marketDataParam.availablePriceTriggerMethodIds != null
        }

        // The only constant that uses the dedicated price cell layout.
        override fun itemViewType(): ConditionItemType = ConditionItemType.CONDITION_CELL_PRICE

        override fun inputCellUnitString(): String? = null

        override fun conditionCellItemHeader(): String = AndroidResources.getString(StringIds2.condition_header_price)

        // Unit source is RECORD_CURRENCY, while inputCellUnitString stays null for this type.
        override fun getConditionUnitStringSource(): ConditionUnitStringSource = ConditionUnitStringSource.RECORD_CURRENCY

        // LAST_PRICE, VOLUME and SHORTABLE_SHARES are the only constants that return true here,
        // each paired with a prefill override.
        override fun supportsMarketDataInitialValue(): Boolean = true

        // Copies the current last price into both the param and the shown text so they stay
        // consistent; it returns false with nothing changed when the condition has no contract id
        // or NumberUtils.parseAmount cannot parse lastPrice().
        override fun tryPrefillInitialValueBasedOnCurrentMarketData(cellItem: ConditionCellItem): Boolean {
            val conditionConidEx = cellItem.uiOrderConditionParam.conditionCondIdEx ?: return false
            val record = Control.getInstance().getRecordByConid(conditionConidEx)
            val lastPriceValue = NumberUtils.parseAmount(record.lastPrice()) ?: return false
            cellItem.uiOrderConditionParam.price = lastPriceValue
            cellItem.inputCellValueString = lastPriceValue.toString()
            return true
        }
    },
    /**
     * Percent change condition; input is a signed decimal so a drop such as -2.5 can be entered,
     * and the value is parsed and formatted with NumberUtils rather than Kotlin conversions.
     */
    CHANGE_PERCENT(
        key = "CHANGE_PCT",
        iconResId = Drawables.ic_condition_change_percent
    ) {

        override fun availableConditionRowTitle(): String = AndroidResources.getString(StringIds2.condition_title_change_percent)

        override fun inputCellInputType(uiOrderConditionParam: UiOrderConditionParam): Int =
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED

        // orEmpty turns a null from formatBigDecimal into an empty field.
        override fun getInputCellValue(param: UiOrderConditionParam): String =
            NumberUtils.formatBigDecimal(param.changePercent).orEmpty()

        override fun saveInputCellValue(param: UiOrderConditionParam, newValueString: String) {
            // Same parser as FEE_RATE; a null result leaves the cell unfilled.
            param.changePercent = NumberUtils.parseAmount(newValueString)
        }

        override fun inputCellPlaceHolderText(uiOrderConditionParam: UiOrderConditionParam): String = "0.00"

        override fun getInitialUIOrderConditionParam(contractTimeZoneString: String): UiOrderConditionParam = UiOrderConditionParam(
            valueOp = "<=",
            contractTimeZoneString = contractTimeZoneString
        )

        override fun getMarketDataSpannable(
            item: ConditionCellItem,
            context: Context
        ): Spannable {
            val record = Control
                .getInstance()
                .getRecordByConid(item.uiOrderConditionParam.conditionCondIdEx)
            return TextSpanUtils.helper.marketDataSpannable(
                record,
                context
            )
        }

        // Keeps contract, operator and percent; unlike LAST_PRICE no trigger method is carried.
        override fun getCleanOrderConditionParamForResult(orderConditionParam: OrderConditionParam): OrderConditionParam {
            return orderConditionParam.run {
                OrderConditionParam(
                    conidEx = conidEx,
                    valueOp = valueOp,
                    changePercent = changePercent
                )
            }
        }

        override fun isInputCellFilled(param: UiOrderConditionParam): Boolean = param.changePercent != null

        override fun itemViewType(): ConditionItemType = ConditionItemType.CONDITION_CELL_TOOL_WITH_LABEL

        // The unit is the literal "%" rather than a string resource.
        override fun inputCellUnitString(): String? = "%"

        override fun conditionCellItemInputLabel(): String? = AndroidResources.getString(StringIds2.condition_label_change_percent)

        override fun conditionCellItemHeader(): String = AndroidResources.getString(StringIds2.condition_header_change_percent)
    },
    /**
     * Volume condition with whole-number input; its operator stays ">=" because the selector is
     * hidden.
     */
    VOLUME(
        key = "VOL",
        iconResId = Drawables.ic_condition_volume
    ) {

        override fun availableConditionRowTitle(): String = AndroidResources.getString(StringIds2.condition_title_volume)

        // Plain number class without decimal or signed flags, matching the Int parse in
        // saveInputCellValue.
        override fun inputCellInputType(uiOrderConditionParam: UiOrderConditionParam): Int = InputType.TYPE_CLASS_NUMBER

        override fun getInputCellValue(param: UiOrderConditionParam): String = param.volume?.toString().orEmpty()

        override fun inputCellPlaceHolderText(uiOrderConditionParam: UiOrderConditionParam): String = "1"

        override fun saveInputCellValue(param: UiOrderConditionParam, newValueString: String) {
            // toIntOrNull also gives null for values past Int.MAX_VALUE, e.g. "3000000000".
            param.volume = newValueString.toIntOrNull()
        }

        // 1..<Int.MAX_VALUE runs from 1 up to Int.MAX_VALUE - 1, so zero lies outside the range.
        override fun getInputCellInputFilters(uiOrderConditionParam: UiOrderConditionParam): List<InputFilter> =
            listOf(IntegerMinMaxInputFilter(1..<Int.MAX_VALUE))

        // ">=" is the only operator this type gets, since hasGteLteSelector is false and the
        // selector callback is not overridden.
        override fun getInitialUIOrderConditionParam(contractTimeZoneString: String): UiOrderConditionParam = UiOrderConditionParam(
            valueOp = ">=",
            contractTimeZoneString = contractTimeZoneString
        )

        override fun hasGteLteSelector(): Boolean = false

        override fun getMarketDataSpannable(
            item: ConditionCellItem,
            context: Context
        ): Spannable {
            val record = Control
                .getInstance()
                .getRecordByConid(item.uiOrderConditionParam.conditionCondIdEx)
            // Formats the volume with the device locale's grouping, e.g. 1234567 becomes
            // "1,234,567" in an English locale; no volume gives an empty span.
            return record.volume()?.let {
                SpannableString(
                    NumberFormat.getInstance(Locale.getDefault()).format(it.toInt())
                )
            } ?: SpannableString("")
        }

        // Drops triggerMethodId and every field not tied to volume.
        override fun getCleanOrderConditionParamForResult(orderConditionParam: OrderConditionParam): OrderConditionParam {
            return orderConditionParam.run {
                OrderConditionParam(
                    conidEx = conidEx,
                    valueOp = valueOp,
                    volume = volume
                )
            }
        }

        override fun isInputCellFilled(param: UiOrderConditionParam): Boolean = param.volume != null

        override fun supportsMarketDataInitialValue(): Boolean = true

        // Same pattern as the LAST_PRICE prefill, but reads record.volume() as an Int; false means
        // nothing was written.
        override fun tryPrefillInitialValueBasedOnCurrentMarketData(cellItem: ConditionCellItem): Boolean {
            val conditionConidEx = cellItem.uiOrderConditionParam.conditionCondIdEx ?: return false
            val record = Control.getInstance().getRecordByConid(conditionConidEx)
            val volumeValue = record.volume()?.toInt() ?: return false
            cellItem.uiOrderConditionParam.volume = volumeValue
            cellItem.inputCellValueString = volumeValue.toString()
            return true
        }

        override fun itemViewType(): ConditionItemType = ConditionItemType.CONDITION_CELL_TOOL_WITH_LABEL

        override fun conditionCellItemInputLabel(): String? = AndroidResources.getString(StringIds2.condition_label_volume)

        override fun conditionCellItemHeader(): String = AndroidResources.getString(StringIds2.condition_header_volume)
    },
    /**
     * Shortable share count condition; input rules match VOLUME, but the operator starts on "<="
     * and the selector stays visible.
     */
    SHORTABLE_SHARES(
        key = "SS",
        iconResId = Drawables.ic_condition_shortable_shares
    ) {

        override fun availableConditionRowTitle(): String = AndroidResources.getString(StringIds2.condition_title_shortable_shares)

        override fun inputCellInputType(uiOrderConditionParam: UiOrderConditionParam): Int = InputType.TYPE_CLASS_NUMBER

        override fun getInputCellValue(param: UiOrderConditionParam): String = param.shortableShares?.toString().orEmpty()

        override fun inputCellPlaceHolderText(uiOrderConditionParam: UiOrderConditionParam): String = "1"

        override fun saveInputCellValue(param: UiOrderConditionParam, newValueString: String) {
            param.shortableShares = newValueString.toIntOrNull()
        }

        override fun getInputCellInputFilters(uiOrderConditionParam: UiOrderConditionParam): List<InputFilter> =
            listOf(IntegerMinMaxInputFilter(1..<Int.MAX_VALUE))

        override fun getInitialUIOrderConditionParam(contractTimeZoneString: String): UiOrderConditionParam = UiOrderConditionParam(
            valueOp = "<=",
            contractTimeZoneString = contractTimeZoneString
        )

        override fun getMarketDataSpannable(
            item: ConditionCellItem,
            context: Context
        ): Spannable {
            // Starts empty so it can be returned as is when the record has no shortable share
            // figure.
            val stringBuilder = SpannableStringBuilder("")
            val record = Control
                .getInstance()
                .getRecordByConid(item.uiOrderConditionParam.conditionCondIdEx)

            val shortableSharesCount = record.shortableShares() ?: return stringBuilder

            // Builds "<count> <unit>", e.g. 2500 gives "2,500 " followed by the unit string in an
            // English locale.
            stringBuilder.append(
                NumberFormat.getInstance(Locale.getDefault()).format(shortableSharesCount.toInt())
            )
            stringBuilder.append(" ")
            // Uses this constant's own inputCellUnitString, so the market data text and the input
            // cell share one unit string.
            stringBuilder.append(inputCellUnitString())
            return stringBuilder
        }

        override fun getCleanOrderConditionParamForResult(orderConditionParam: OrderConditionParam): OrderConditionParam {
            return orderConditionParam.run {
                OrderConditionParam(
                    conidEx = conidEx,
                    valueOp = valueOp,
                    shortableShares = shortableShares
                )
            }
        }

        override fun isInputCellFilled(param: UiOrderConditionParam): Boolean = param.shortableShares != null

        override fun supportsMarketDataInitialValue(): Boolean = true

        // Prefills from record.shortableShares(); returns false when the contract id or the figure
        // is missing.
        override fun tryPrefillInitialValueBasedOnCurrentMarketData(cellItem: ConditionCellItem): Boolean {
            val conditionConidEx = cellItem.uiOrderConditionParam.conditionCondIdEx ?: return false
            val record = Control.getInstance().getRecordByConid(conditionConidEx)
            val shortableSharesValue = record.shortableShares()?.toInt() ?: return false
            cellItem.uiOrderConditionParam.shortableShares = shortableSharesValue
            cellItem.inputCellValueString = shortableSharesValue.toString()
            return true
        }

        override fun itemViewType(): ConditionItemType = ConditionItemType.CONDITION_CELL_TOOL_WITH_LABEL

        override fun inputCellUnitString(): String? = AndroidResources.getString(StringIds2.condition_unit_shortable_shares)

        override fun conditionCellItemInputLabel(): String? = AndroidResources.getString(StringIds2.condition_label_shortable_shares)

        override fun conditionCellItemHeader(): String = AndroidResources.getString(StringIds2.condition_header_shortable_shares)
    },
    /**
     * Fee rate percent condition; input and parsing match CHANGE_PERCENT, while the market data is
     * the record's fee rate text.
     */
    FEE_RATE(
        key = "FR",
        iconResId = Drawables.ic_condition_fee_rate
    ) {

        override fun availableConditionRowTitle(): String = AndroidResources.getString(StringIds2.condition_title_fee_rate)

        override fun inputCellInputType(uiOrderConditionParam: UiOrderConditionParam): Int =
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED

        override fun getInputCellValue(param: UiOrderConditionParam): String =
            NumberUtils.formatBigDecimal(param.feeRatePercent).orEmpty()

        override fun saveInputCellValue(param: UiOrderConditionParam, newValueString: String) {
            param.feeRatePercent = NumberUtils.parseAmount(newValueString)
        }

        override fun inputCellPlaceHolderText(uiOrderConditionParam: UiOrderConditionParam): String = "0.00"

        override fun getInitialUIOrderConditionParam(contractTimeZoneString: String): UiOrderConditionParam = UiOrderConditionParam(
            valueOp = "<=",
            contractTimeZoneString = contractTimeZoneString
        )

        override fun getMarketDataSpannable(
            item: ConditionCellItem,
            context: Context
        ): Spannable {
            val record = Control
                .getInstance()
                .getRecordByConid(item.uiOrderConditionParam.conditionCondIdEx)
            // The fee rate string is shown without formatting; null gives an empty span.
            return SpannableString(
                record.feeRate() ?: ""
            )
        }

        override fun getCleanOrderConditionParamForResult(orderConditionParam: OrderConditionParam): OrderConditionParam {
            return orderConditionParam.run {
                OrderConditionParam(
                    conidEx = conidEx,
                    valueOp = valueOp,
                    feeRatePercent = feeRatePercent
                )
            }
        }

        override fun isInputCellFilled(param: UiOrderConditionParam): Boolean = param.feeRatePercent != null

        override fun itemViewType(): ConditionItemType = ConditionItemType.CONDITION_CELL_TOOL_WITH_LABEL

        override fun inputCellUnitString(): String? = "%"

        override fun conditionCellItemInputLabel(): String? = AndroidResources.getString(StringIds2.condition_label_fee_rate)

        override fun conditionCellItemHeader(): String = AndroidResources.getString(StringIds2.condition_header_fee_rate)
    },
    /**
     * Matches on a traded instrument rather than a number, so it overrides none of the input cell
     * methods and keeps the base defaults: input type -1, and null for value, filters, unit,
     * placeholder and isInputCellFilled.
     */
    INSTRUMENTS_TRADED(
        key = "INST_TRADED",
        iconResId = Drawables.ic_condition_instruments_traded
    ) {

        override fun availableConditionRowTitle(): String = AndroidResources.getString(StringIds2.condition_title_instruments_traded)

        // Starts with exchange "ANY" and leaves valueOp unset in this call, unlike every numeric
        // type.
        override fun getInitialUIOrderConditionParam(contractTimeZoneString: String): UiOrderConditionParam = UiOrderConditionParam(
            contractTimeZoneString = contractTimeZoneString,
            tradeExchange = "ANY"
        )

        override fun hasGteLteSelector(): Boolean = false

        override fun itemViewType(): ConditionItemType = ConditionItemType.CONDITION_CELL_INSTRUMENT_TRADED

        // Keeps only symbol, exchange and security type, so conidEx and valueOp are not carried.
        override fun getCleanOrderConditionParamForResult(orderConditionParam: OrderConditionParam): OrderConditionParam {
            return with(orderConditionParam) {
                OrderConditionParam(
                    tradeSymbol = tradeSymbol,
                    tradeExchange = tradeExchange,
                    tradeSecType = tradeSecType
                )
            }
        }

        override fun conditionCellItemHeader(): String = AndroidResources.getString(StringIds2.condition_header_instruments_traded)
    },
    /**
     * Daily profit and loss condition with no contract, so tool search is off and the market data
     * comes from marketDataParam instead of a record; the sign of the value follows the chosen
     * operator.
     */
    DAILY_PNL(
        key = "DAILY_PNL",
        iconResId = Drawables.ic_condition_daily_pnl
    ) {

        override fun toolSearchRequired(): Boolean = false

        override fun availableConditionRowTitle(): String = AndroidResources.getString(StringIds2.condition_title_daily_pnl)

        // "<=" adds the signed flag so a loss such as -500 can be typed; any other operator gets
        // unsigned digits only.
        override fun inputCellInputType(uiOrderConditionParam: UiOrderConditionParam): Int {
            if (uiOrderConditionParam.valueOp == "<=") {
                return (InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED)
            } else {
                return InputType.TYPE_CLASS_NUMBER
            }
        }

        override fun getInputCellValue(param: UiOrderConditionParam): String = param.dailyPnl?.toString().orEmpty()

        override fun saveInputCellValue(param: UiOrderConditionParam, newValueString: String) {
            param.dailyPnl = newValueString.toIntOrNull()
        }

        // The placeholder has the sign the current operator allows.
        override fun inputCellPlaceHolderText(uiOrderConditionParam: UiOrderConditionParam): String {
            if (uiOrderConditionParam.valueOp == "<=") return "-1"
            return "1"
        }

        // With "<=" the range is Int.MIN_VALUE..-1, otherwise 1..Int.MAX_VALUE, so zero is outside
        // both; the list is built fresh on each call from the current valueOp.
        override fun getInputCellInputFilters(uiOrderConditionParam: UiOrderConditionParam): List<InputFilter> {
            return listOf(
                IntegerMinMaxInputFilter(
                    if (uiOrderConditionParam.valueOp == "<=") {
                        Int.MIN_VALUE..(-1)
                    } else {
                        1..Int.MAX_VALUE
                    }
                )
            )
        }

        // Starts on "<=", so the first filters and placeholder expect a negative number.
        override fun getInitialUIOrderConditionParam(contractTimeZoneString: String): UiOrderConditionParam {
            return UiOrderConditionParam(
                valueOp = "<=",
                contractTimeZoneString = contractTimeZoneString
            )
        }

        // Built from marketDataParam.dailyPnl and its unit string, with no record lookup.
        override fun getMarketDataSpannable(
            item: ConditionCellItem,
            context: Context
        ): Spannable? = TextSpanUtils.helper.dailyPnlSpannable(
            context,
            item.marketDataParam.dailyPnl,
            item.marketDataParam.marketDataUnitString
        )

        // Flips the stored value's sign to fit the newly chosen direction; it mutates and returns
        // the same item and does not set valueOp.
        override fun changeConditionCellItemBasedOnNewSelectorValue(conditionCellItem: ConditionCellItem, isGreater: Boolean): ConditionCellItem {
            // No value yet: clear the shown text and keep the item.
            val currentValue = conditionCellItem.uiOrderConditionParam.dailyPnl ?: run {
                conditionCellItem.inputCellValueString = ""
                return conditionCellItem
            }

            // Sign already fits, e.g. 300 with isGreater true or -300 with false, so the item
            // comes back untouched.
            if (isGreater && currentValue > 0 || !isGreater && currentValue < 0) {
                return conditionCellItem
            }

            // Otherwise negate, e.g. -300 with isGreater true gives 300; negating Int.MIN_VALUE
            // overflows back to itself, so it maps to Int.MAX_VALUE. A value of 0 fails both sign
            // checks and stays 0.
            val newValue = if (currentValue == Int.MIN_VALUE) {
                Int.MAX_VALUE
            } else {
                currentValue * -1
            }
            // Param and display string are updated together so the edit field shows the flipped
            // number.
            conditionCellItem.uiOrderConditionParam.dailyPnl = newValue
            conditionCellItem.inputCellValueString = newValue.toString()
            return conditionCellItem
        }

        // Only operator and amount are kept; no contract is attached for this type.
        override fun getCleanOrderConditionParamForResult(orderConditionParam: OrderConditionParam): OrderConditionParam {
            return with(orderConditionParam) {
                OrderConditionParam(
                    valueOp = valueOp,
                    dailyPnl = dailyPnl
                )
            }
        }

        override fun isInputCellFilled(param: UiOrderConditionParam): Boolean = param.dailyPnl != null

        override fun itemViewType(): ConditionItemType = ConditionItemType.CONDITION_CELL_USER_METRICS

        // Unit source is MARKET_DATA, in line with the spannable above taking
        // marketDataParam.marketDataUnitString.
        override fun getConditionUnitStringSource(): ConditionUnitStringSource = ConditionUnitStringSource.MARKET_DATA

        override fun userMetricsHintText(): String? = AndroidResources.getString(StringIds2.condition_hint_daily_pnl)

        override fun conditionCellItemHeader(): String = AndroidResources.getString(StringIds2.condition_header_daily_pnl)
    },
    /**
     * Margin cushion percent condition with no contract, entered as a whole number and compared
     * with the chosen operator.
     */
    MARGIN_CUSHION(
        key = "MARGIN_C",
        iconResId = Drawables.ic_condition_margin_cushion
    ) {

        override fun toolSearchRequired(): Boolean = false

        override fun availableConditionRowTitle(): String = AndroidResources.getString(StringIds2.condition_title_margin_cushion)

        override fun inputCellInputType(uiOrderConditionParam: UiOrderConditionParam): Int = InputType.TYPE_CLASS_NUMBER

        // Int.toString without "%", since the unit comes separately from inputCellUnitString.
        override fun getInputCellValue(param: UiOrderConditionParam): String = param.marginCushionPercent?.toString().orEmpty()

        override fun inputCellPlaceHolderText(uiOrderConditionParam: UiOrderConditionParam): String = "1"

        override fun saveInputCellValue(param: UiOrderConditionParam, newValueString: String) {
            param.marginCushionPercent = newValueString.toIntOrNull()
        }

        // Inclusive 1..99, so 0 and 100 both fall outside the range.
        override fun getInputCellInputFilters(uiOrderConditionParam: UiOrderConditionParam): List<InputFilter> =
            listOf(IntegerMinMaxInputFilter(1..99))

        override fun getInitialUIOrderConditionParam(contractTimeZoneString: String): UiOrderConditionParam = UiOrderConditionParam(
            valueOp = "<=",
            contractTimeZoneString = contractTimeZoneString
        )

        // Shows marketDataParam.marginCushion as delivered; null gives an empty span.
        override fun getMarketDataSpannable(
            item: ConditionCellItem,
            context: Context
        ): SpannableString = SpannableString(item.marketDataParam.marginCushion ?: "")

        // Keeps operator and percent only.
        override fun getCleanOrderConditionParamForResult(orderConditionParam: OrderConditionParam): OrderConditionParam {
            return with(orderConditionParam) {
                OrderConditionParam(
                    valueOp = valueOp,
                    marginCushionPercent = marginCushionPercent
                )
            }
        }

        override fun isInputCellFilled(param: UiOrderConditionParam): Boolean = param.marginCushionPercent != null

        override fun itemViewType(): ConditionItemType = ConditionItemType.CONDITION_CELL_USER_METRICS

        override fun inputCellUnitString(): String? = "%"

        override fun conditionCellItemHeader(): String = AndroidResources.getString(StringIds2.condition_header_margin_cushion)
    },
    /**
     * Triggers at a point in time; it needs no contract and no numeric input cell, and the
     * operator stays on "<=" since the selector is hidden.
     */
    DATE_TIME(
        key = "DATETIME",
        iconResId = Drawables.ic_condition_date_time
    ) {

        override fun toolSearchRequired(): Boolean = false

        override fun hasGteLteSelector(): Boolean = false

        override fun availableConditionRowTitle(): String = AndroidResources.getString(StringIds2.condition_title_date_time)

        // Seeds tomorrow's date in the contract's time zone with a fixed time of 12:00; e.g. at
        // 23:30 on day N in that zone the date is day N+1. ZoneId.of throws DateTimeException for
        // a zone id it cannot parse.
        override fun getInitialUIOrderConditionParam(contractTimeZoneString: String): UiOrderConditionParam {
            val zoneId = ZoneId.of(contractTimeZoneString)
            // Going through ZonedDateTime and LocalDateTime keeps the wall-clock date of the
            // contract zone, so plusDays(1) counts from the contract's calendar rather than the
            // device's.
            val date = ZonedDateTime
                .of(
                    LocalDate.now(zoneId),
                    LocalTime.now(zoneId),
                    zoneId
                )
                .toLocalDateTime()
                .plusDays(1)
                .toLocalDate()
            return UiOrderConditionParam(
                contractTimeZoneString = contractTimeZoneString,
                valueOp = "<=",
                date = date,
                time = LocalTime.NOON
            )
        }

        // The result is rebuilt with only valueOp and utcEpochMillis.
        override fun getCleanOrderConditionParamForResult(orderConditionParam: OrderConditionParam): OrderConditionParam {
            return with(orderConditionParam) {
                OrderConditionParam(
                    valueOp = valueOp,
                    utcEpochMillis = utcEpochMillis
                )
            }
        }

        // Both parts are needed; the initial param sets both, so a fresh condition already counts
        // as filled.
        override fun isInputCellFilled(param: UiOrderConditionParam): Boolean {
            return param.date != null && param.time != null
        }

        override fun itemViewType(): ConditionItemType = ConditionItemType.CONDITION_CELL_DATE_TIME

        override fun conditionCellItemHeader(): String = AndroidResources.getString(StringIds2.condition_header_date_time)
    };

    abstract fun availableConditionRowTitle(): String

    /**
     * Every constant supplies its starting UI state and passes contractTimeZoneString through;
     * only DATE_TIME reads it to compute a value.
     */
    abstract fun getInitialUIOrderConditionParam(contractTimeZoneString: String): UiOrderConditionParam

    /**
     * Pass-through default; every constant here overrides it with a trimmed copy.
     */
    open fun getCleanOrderConditionParamForResult(orderConditionParam: OrderConditionParam): OrderConditionParam = orderConditionParam

    /**
     * Picks the cell layout: CHANGE_PERCENT, VOLUME, SHORTABLE_SHARES and FEE_RATE share the
     * tool-with-label cell, and DAILY_PNL and MARGIN_CUSHION share the user metrics cell.
     */
    abstract fun itemViewType(): ConditionItemType

    abstract fun conditionCellItemHeader(): String

    /**
     * Only DAILY_PNL reacts to the operator toggle; the others return the item as passed.
     */
    open fun changeConditionCellItemBasedOnNewSelectorValue(conditionCellItem: ConditionCellItem, isGreater: Boolean): ConditionCellItem = conditionCellItem

    /**
     * The closing lte/gte selector should not be shown for some condition types, e.g. Instruments traded and date time.
     * By default this is set to true, and can be overriden for conditions that don't need these selectors
     */
    open fun hasGteLteSelector(): Boolean = true

    /**
     * Not all conditions support market data values for setting the initial default condition value
     */
    open fun supportsMarketDataInitialValue(): Boolean = false

    /**
     * Conditions that provide their own suggested initial values should implement this
     */
    open fun tryPrefillInitialValueBasedOnCurrentMarketData(cellItem: ConditionCellItem): Boolean = false

    /**
     * NORMAL unless overridden; LAST_PRICE uses RECORD_CURRENCY and DAILY_PNL uses MARKET_DATA.
     */
    open fun getConditionUnitStringSource(): ConditionUnitStringSource = ConditionUnitStringSource.NORMAL

    /**
     * Looks up the type with the given key and falls back to LAST_PRICE when no type matches
     */
    companion object {

        /**
         * Linear scan over entries; the nine keys are distinct, so at most one matches, e.g. "VOL"
         * gives VOLUME while "vol" gives LAST_PRICE because the comparison is case sensitive.
         */
        fun fromKey(key: String): OrderConditionType {
            return OrderConditionType.entries.firstOrNull { it.key == key } ?: LAST_PRICE
        }
    }

    /**
     * Different condition cell items can provide their own input field content.
     */
    open fun inputCellInputType(uiOrderConditionParam: UiOrderConditionParam): Int = -1

    /**
     * INSTRUMENTS_TRADED and DATE_TIME keep this null default.
     */
    open fun getInputCellValue(param: UiOrderConditionParam): String? = null

    /**
     * No-op default, so text saved for a type without an override leaves the param unchanged.
     */
    open fun saveInputCellValue(param: UiOrderConditionParam, newValueString: String) {
    }

    /**
     * null means no filters; only VOLUME, SHORTABLE_SHARES, DAILY_PNL and MARGIN_CUSHION supply a
     * list.
     */
    open fun getInputCellInputFilters(uiOrderConditionParam: UiOrderConditionParam): List<InputFilter>? = null

    /**
     * "%" for CHANGE_PERCENT, FEE_RATE and MARGIN_CUSHION, a string resource for SHORTABLE_SHARES,
     * and null for the rest.
     */
    open fun inputCellUnitString(): String? = null

    /**
     * Nullable so a type with no input cell answers null instead of true or false;
     * INSTRUMENTS_TRADED is the only constant left on this default.
     */
    open fun isInputCellFilled(param: UiOrderConditionParam): Boolean? = null

    open fun inputCellPlaceHolderText(uiOrderConditionParam: UiOrderConditionParam): String? = null

    /**
     * Only CHANGE_PERCENT, VOLUME, SHORTABLE_SHARES and FEE_RATE supply a label.
     */
    open fun conditionCellItemInputLabel(): String? = null

    /**
     * INSTRUMENTS_TRADED and DATE_TIME have no market data text and get null.
     */
    open fun getMarketDataSpannable(item: ConditionCellItem, context: Context): Spannable? = null

    /**
     * Only DAILY_PNL supplies a hint.
     */
    open fun userMetricsHintText(): String? = null

    /**
     * DAILY_PNL, MARGIN_CUSHION and DATE_TIME return false, and none of them put conidEx into
     * their result.
     */
    open fun toolSearchRequired(): Boolean = true

    /**
     * Defaults to true; conditions that have to wait for loaded data before they can be shown override this.
     */
    open fun isReadyToDisplay(item: ConditionCellItem): Boolean = true
}
