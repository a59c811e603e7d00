/*
 * Drives the conditions row of the order entry and order preview screens: it decides whether the
 * row shows, renders the order's conditions, and opens the conditions editor. The current value is
 * a JSON OrderConditionsMessage held by the base controller. setConditionsValue changes it, then
 * updateRowVisibility and reloadConditions recompute visibility, buttons and rendered rows.
 * formatConditionText reads price rules from OrderRulesLoader and resolves contract symbols,
 * subscribing to records whose symbol is still empty. Record updates and states emitted by the
 * loader trigger a re-render, and releaseRecords or onDestroy drop the record subscriptions.
 */
package app.shared.activity.orders

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.appcompat.content.res.AppCompatResources
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import app.activity.orders.orderconditions.AvailableConditionList
import app.activity.orders.orderconditions.OrderCondition
import app.activity.orders.orderconditions.OrderConditionsActivity
import app.activity.orders.orderconditions.OrderConditionType
import app.activity.orders.orderconditions.OrderConditionsFragmentParams
import app.activity.orders.orderconditions.OrderConditionsMessage
import app.activity.orders.orderconditions.PriceTriggerMethod
import app.activity.orders.orderconditions.RecordConditionTracker
import shared.app.BaseTwsPlatform
import app.shared.persistent.OrderEntryIntro
import app.shared.util.BaseUIUtil
import app.shared.util.RequestCodes
import account.Account
import app.compat.AndroidResources
import app.contract2.SecType
import control.Control
import control.ControlProvider
import control.OrderEntryTelemetryManager
import control.Record
import control.RecordListener
import app.currency.AvailableCurrenciesManager
import app.flags.IntFlags
import app.flags.MarketDataField
import orders.OrderDisplayModel
import orders.OrderRulesResponse
import orders.OrderRulesType
import orders.TimeInForce
import res.ColorIds
import res.DimenRes
import res.Drawables
import res.LayoutIds
import res.StringIds2
import res.ViewIds
import text.CoreUtils
import utils.BaseLogger
import utils.CommonUtils
import utils.CommonUtils2
import utils.NumberUtils
import utils.TextSpanUtils
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import java.util.TimeZone

/**
 * The row starts hidden and only updateRowVisibility shows it. holder may be null; then visibility
 * follows only the rules response and, in preview mode, whether the current value holds any
 * condition.
 */
class OrderConditionsController(
    row: View,
    private val orderEditProvider: OrderEditProvider,
    holder: BaseOrderEntryDataHolder?,
    private val displayMode: DisplayMode,
    private val orderConditionsControllerSubscription: OrderRulesLoader,
    private val viewLifecycleOwner: LifecycleOwner
) : BaseConditionsController(row, orderEditProvider.activity) {

    /**
     * ORDER_ENTRY uses the larger text sizes, dimension-resource margins and entry group
     * backgrounds. ORDER_PREVIEW uses the preview text size, mostly 4dp margins and preview
     * backgrounds.
     */
    enum class DisplayMode {
        ORDER_ENTRY,
        ORDER_PREVIEW
    }

    /**
     * Set by onRulesLoaded; visibility and rendering use it instead of the holder's rules when
     * there is no holder.
     */
    private var lastRulesResponse: OrderRulesResponse? = null

    /**
     * Replaced by each state collected through observeConditions.
     */
    private var viewState = OrderConditionsControllerViewState(null)
    private val rowView: View = row
    private val orderDataHolder: BaseOrderEntryDataHolder? = holder
    /**
     * Fallback formatter for date-time conditions when java.time formatting throws; its time zone
     * is reassigned to the contract's zone before each use.
     */
    private val timeFormat = SimpleDateFormat("MMM dd, yyyy, h:mm a zz", Locale.getDefault())
    private val logger = BaseLogger("OrderConditionsController")
    private val conditionsContentView: View?
    private val emptyStateView: View?
    private val addButtonView: View?
    private val editButtonView: View?
    private val removeButtonView: View?
    private val conditionsContainer: ViewGroup
    private val summaryContainer: ViewGroup
    private val statusText: TextView
    private val summaryText: TextView
    private val indicatorViews: List<View?>
    /**
     * Records whose description was empty when resolveRecordSymbol ran. Each stays subscribed to
     * recordListener until its symbol appears or releaseRecords clears the set.
     */
    private val selectedRecords = mutableSetOf<Record>()
    /**
     * Any update to a subscribed record re-renders the conditions on the main thread. The
     * re-render calls resolveRecordSymbol again, which unsubscribes the records whose symbol has
     * now arrived.
     */
    private val recordListener = object : ControlProvider {
        override fun getConnection(): IntFlags {
            return IntFlags(RecordConditionTracker.allFlags, listOf(MarketDataField.PriceIncrementPrecision))
        }

        override fun onRecord(record: Record) {
            BaseTwsPlatform.runOnMainThread {
                reloadConditions()
            }
        }
    }

    /**
     * Handles only the CONDITIONS_SAVED result code. When the modified flag extra is true, the
     * order is first marked as needing an edit. The conditions JSON extra, or null when it is
     * absent, then becomes the new value on the main thread.
     */
    private val conditionsLauncher =
        orderEditProvider.registerForActivityResult(ActivityResultCallback<ActivityResult> { result ->
            if (result.resultCode == RequestCodes.CONDITIONS_SAVED) {
                val data = result.data
                val json = data?.extras?.getString("sab.gt.act.order.orderData.conditions.json")
                logger.log("result:: $json")
                BaseTwsPlatform.runOnMainThread {
                    val intent = result.data
                    intent?.let {
                        if (it.extras?.getBoolean("sab.gt.act.order.orderData.conditions.wasModified") == true) {
                            setEditRequired(true)
                        }
                    }

                    setConditionsValue(json)
                }
            }
        })

    /**
     * Child views are looked up once. The container, summary container and the two text views are
     * assigned to non-null properties, so the layout must contain them. The other views may be
     * missing and are used with safe calls.
     */
    init {
        conditionsContentView = row.findViewById(ViewIds.conditions_content)
        emptyStateView = row.findViewById(ViewIds.conditions_empty_state)
        addButtonView = row.findViewById(ViewIds.add_conditions_button)
        editButtonView = row.findViewById(ViewIds.edit_conditions_button)
        removeButtonView = row.findViewById(ViewIds.remove_conditions_button)
        conditionsContainer = row.findViewById(ViewIds.conditions_container)
        summaryContainer = row.findViewById(ViewIds.conditions_summary_container)
        statusText = row.findViewById(ViewIds.conditions_status_text)
        summaryText = row.findViewById(ViewIds.conditions_summary_text)
        indicatorViews = listOf(row.findViewById<View>(ViewIds.rod_indicator),
            row.findViewById<View>(ViewIds.gtcd_indicator))

        // Hidden until updateRowVisibility decides from the rules whether conditions apply.
        rowView.visibility = View.GONE

        addButtonView?.setOnClickListener { onAddClick(it) }
        editButtonView?.setOnClickListener { onEditClick(it) }
        removeButtonView?.setOnClickListener { onRemoveClick(it) }
        row.findViewById<View>(ViewIds.conditions_header)?.setOnClickListener { onEditRowClick(it) }
        row.findViewById<View>(ViewIds.conditions_header_button)?.setOnClickListener { onEditButtonClick(it) }
        BaseUIUtil.setVisibleOrGone(row.findViewById<View>(ViewIds.conditions_divider),
            displayMode == DisplayMode.ORDER_ENTRY)

        // In preview mode, the status text gets 4dp top and bottom margins and the summary gets a
        // 4dp top margin and no bottom margin.
        statusText.paint.textSize = AndroidResources.getDimensionPixels(
            if (displayMode == DisplayMode.ORDER_ENTRY) DimenRes.conditions_text_size
            else DimenRes.conditions_preview_text_size).toFloat()
        val statusParams = statusText.layoutParams as ViewGroup.MarginLayoutParams
        statusParams.setMargins(0, if (displayMode == DisplayMode.ORDER_ENTRY)
                AndroidResources.getDimensionPixels(DimenRes.conditions_status_margin_top) else BaseUIUtil.dpToPx(4), 0,
            if (displayMode == DisplayMode.ORDER_ENTRY)
                AndroidResources.getDimensionPixels(DimenRes.conditions_status_margin_bottom) else BaseUIUtil.dpToPx(4))
        statusText.layoutParams = statusParams

        summaryText.paint.textSize = AndroidResources.getDimensionPixels(
            if (displayMode == DisplayMode.ORDER_ENTRY) DimenRes.conditions_summary_text_size
            else DimenRes.conditions_preview_text_size).toFloat()
        val summaryParams = summaryText.layoutParams as ViewGroup.MarginLayoutParams
        summaryParams.setMargins(0,
            if (displayMode == DisplayMode.ORDER_ENTRY)
                BaseUIUtil.dpToPx(11) else BaseUIUtil.dpToPx(4), 0,
            if (displayMode == DisplayMode.ORDER_ENTRY)
                AndroidResources.getDimensionPixels(DimenRes.conditions_summary_margin_bottom) else 0)
        summaryText.layoutParams = summaryParams

        // Tapping the empty state opens the editor, the same as the add button.
        emptyStateView?.setOnClickListener { onRowClick(it) }

        // Collects the loader's flow only while the view lifecycle is at least STARTED, restarting
        // the collection on each start. onConditionEvent acts only on states that carry an update
        // event.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                orderConditionsControllerSubscription.flow.collect { state ->
                    onConditionEvent(state)
                }
            }
        }
    }

    private fun onAddClick(view: View) {
        startOrderConditionsScreen()
    }

    private fun onRowClick(view: View) {
        startOrderConditionsScreen()
    }

    private fun onRemoveClick(view: View) {
        orderEditProvider.showOrderConditionsRemoveDialog()
    }

    private fun onEditRowClick(view: View) {
        this@OrderConditionsController.onEditClicked()
    }

    private fun onEditButtonClick(view: View) {
        this@OrderConditionsController.onEditClicked()
    }

    private fun onEditClick(view: View) {
        startOrderConditionsScreen()
    }

    /**
     * Model values are OrderDisplayModel instances; see applyValueFromModel.
     */
    override fun applyValue(value: Any?) = applyValueFromModel(value)

    /**
     * Only order entry counts as ready; preview never does.
     */
    override fun isReady() = displayMode == DisplayMode.ORDER_ENTRY

    override fun shouldBeReadOnly() = true

    /**
     * A subtitle is produced only when the current value is not allowed but still parses to a
     * non-empty condition list. It names the submit or cancel action and joins the names of the
     * order types that support that conditional action. In every other case the result is null.
     */
    override fun getSubtitle(): String? {
        if (!hasConditionsForValue(getCurrentValueText())) {
            val json = getCurrentValueText()
            if (json != null) {
                val conditionsMessage =
                    CommonUtils.fromJsonOrNull(json, OrderConditionsMessage::class.java)
                if (conditionsMessage != null && conditionsMessage.orderConditions.conditionList.isNotEmpty()) {
                    val format = AndroidResources.getString(StringIds2.conditions_subtitle_format)
                    return format.format(
                        AndroidResources.getString(if (conditionsMessage.orderConditions.isCancelOrder) StringIds2.conditions_cancel_order
                        else StringIds2.conditions_submit_order),
                        CommonUtils.joinWithLastSeparator(getOrderTypeNames(
                            conditionsMessage.orderConditions.isCancelOrder))
                    )
                }
            }
        }
        return null
    }

    /**
     * Builds one line as prefix, operator symbol and value. A condition whose key is not among the
     * available conditions yields null, and no row is drawn for it. Instruments-traded conditions
     * return early with their own format: the security type's alternative label is added when the
     * type is known, and the exchange is added unless it is empty or ANY.
     */
    fun formatConditionText(
        condition: OrderCondition,
        conditionList: AvailableConditionList?
    ): String? {
        val conditionKey = condition.conditionType
        val orderRulesDescriptor =
            conditionList?.availableConditions?.firstOrNull {
                it.conditionKey == conditionKey }

        if (orderRulesDescriptor == null) {
            logger.err("No order rules descriptor for $conditionKey")
            return null
        }

        val conditionParam = condition.param
        val conditionType = OrderConditionType.fromKey(conditionKey)

        if (conditionType == OrderConditionType.INSTRUMENTS_TRADED) {
            var tradeSymbol = conditionParam.tradeSymbol
            val tradeSecType = conditionParam.tradeSecType

            if (tradeSecType != null) {
                val secType = SecType.fromCode(tradeSecType)
                tradeSymbol += " " + secType.getAltLabel()
            }
            return if (CoreUtils.isEmpty(conditionParam.tradeExchange) ||
                CoreUtils.stringsEqual("ANY", conditionParam.tradeExchange)) {
                String.format(AndroidResources.getString(StringIds2.instruments_traded), tradeSymbol)
            } else {
                String.format(AndroidResources.getString(StringIds2.instruments_traded_on_exchange),
                    tradeSymbol, conditionParam.tradeExchange)
            }
        }

        // Condition types without a case below keep an empty value text.
        var formattedValue = ""
        when (conditionType) {
            OrderConditionType.CHANGE_PERCENT -> {
                val changePercent = NumberUtils.formatBigDecimal(conditionParam.changePercent)
                formattedValue = BaseUIUtil.toDisplayText(changePercent?.let {
                    it + OrderConditionType.CHANGE_PERCENT.inputCellUnitString()
                }).toString()
            }
            OrderConditionType.LAST_PRICE -> {
                val conidEx = conditionParam.conidEx
                val price = conditionParam.price

                // Until OrderRulesLoader has rules for the contract, the price is formatted
                // plainly with no currency, and an unformattable price gives an empty string. With
                // rules, the rule set's price text is followed by the rules' currency.
                val priceText = if (conidEx != null && price != null) {
                    val rules = orderConditionsControllerSubscription.getRules(conidEx)
                    rules?.priceRuleSet?.createPrice(price)?.toString()?.let {
                        it + " " + (rules.currency ?: "")
                    } ?: NumberUtils.formatBigDecimal(price) ?: ""
                } else {
                    ""
                }
                formattedValue = BaseUIUtil.toDisplayText(priceText).toString()
            }
            OrderConditionType.VOLUME -> {
                formattedValue = conditionParam.volume?.toString() ?: ""
            }
            // The base currency is appended only once AvailableCurrenciesManager knows it.
            // OrderRulesLoader requests it when a daily P&L condition is present, and a reload
            // follows when it arrives.
            OrderConditionType.DAILY_PNL -> {
                val dailyPnl = conditionParam.dailyPnl?.toString()
                val baseCurrency = AvailableCurrenciesManager.INSTANCE.getBaseCurrency()
                formattedValue = BaseUIUtil.toDisplayText(
                    if (baseCurrency != null) dailyPnl?.let { "$it $baseCurrency" } else dailyPnl
                ).toString()
            }
            // The trigger time is shown in the contract's time zone, or in the device zone when
            // the record has none. If the localized LONG format throws, the SimpleDateFormat
            // fallback is used in the same zone.
            OrderConditionType.DATE_TIME -> {
                val time = conditionParam.utcEpochMillis
                if (time != null) {
                    val triggerTime = time.toLong()
                    val timeZoneId = orderEditProvider.recordOrSnapshot.timeZoneId
                    val timeZone =
                        TimeZone.getTimeZone(
                            timeZoneId ?: TimeZone.getDefault().id)

                    val dateText = try {
                        val instant = Instant.ofEpochMilli(triggerTime)
                        val zonedDateTime = instant.atZone(timeZone.toZoneId())

                        val formatter: DateTimeFormatter =
                            DateTimeFormatter.ofLocalizedDateTime(FormatStyle.LONG)
                                .withLocale(Locale.getDefault())
                        zonedDateTime.format(formatter)
                    } catch (e: Exception) {
                        timeFormat.timeZone = timeZone
                        timeFormat.format(triggerTime)
                    }
                    formattedValue = BaseUIUtil.toDisplayText(dateText).toString()
                } else {
                    formattedValue = ""
                }
            }
            OrderConditionType.MARGIN_CUSHION -> {
                formattedValue = BaseUIUtil.toDisplayText(conditionParam.marginCushionPercent?.let {
                    it.toString() + OrderConditionType.MARGIN_CUSHION.inputCellUnitString()
                }).toString()
            }
            OrderConditionType.FEE_RATE -> {
                val feeRate = NumberUtils.formatBigDecimal(conditionParam.feeRatePercent)
                formattedValue = BaseUIUtil.toDisplayText(feeRate?.let {
                    it + OrderConditionType.FEE_RATE.inputCellUnitString()
                }).toString()
            }
            OrderConditionType.SHORTABLE_SHARES -> {
                formattedValue = conditionParam.shortableShares?.let {
                    it.toString() + " " + AndroidResources.getString(StringIds2.shares)
                } ?: ""
            }
            else -> {
            }
        }

        // Per-instrument conditions are prefixed with the contract symbol. LAST_PRICE adds the
        // trigger method's display name, and the other per-instrument types add the header. While
        // the symbol is still unknown the prefix stays empty, and a record update re-renders the
        // row later. Account-level types use the header alone.
        val header = conditionType.conditionCellItemHeader()
        var prefix: String? = ""

        when (conditionType) {
            OrderConditionType.LAST_PRICE -> {
                resolveRecordSymbol(conditionParam.conidEx)?.let {
                    prefix = "$it ${PriceTriggerMethod.findById(conditionParam.triggerMethodId)
                        .displayName
                    }" }
            }
            OrderConditionType.CHANGE_PERCENT,
            OrderConditionType.VOLUME,
            OrderConditionType.FEE_RATE,
            OrderConditionType.SHORTABLE_SHARES -> {
                resolveRecordSymbol(conditionParam.conidEx)?.let { prefix = "$it $header" }
            }
            OrderConditionType.DATE_TIME,
            OrderConditionType.DAILY_PNL,
            OrderConditionType.MARGIN_CUSHION -> prefix = header
            else -> {
            }
        }

        // Example: symbol S, trigger method M, operator >= and value 100 USD give "S M ≥ 100 USD".
        return "$prefix ${operatorSymbol(conditionParam.valueOp)} $formattedValue"
    }

    /**
     * With a holder, the row shows only if the order type is known, the order type is conditional
     * or the override holds, and the rules list available conditions. It also needs a new order or
     * the override. If the order allows bypass verification, the row is hidden but still reported
     * as edit-only. Without a holder, preview mode also needs at least one condition in the
     * current value. The holder is told whether the row is shown or edit-only.
     */
    fun updateRowVisibility(rulesResponse: OrderRulesResponse?) {
        val availableConditions = rulesResponse?.availableConditions
        val conditionsList = availableConditions?.let {
            CommonUtils.fromJsonOrNull(it, AvailableConditionList::class.java)
        }
        // The override holds when there is no current value or the value parses to an empty
        // condition list; a value that does not parse leaves it false.
        val isOrderTypeFeatureAlertDefault = CoreUtils.isEmpty(getCurrentValueText())
        val isOrderTypeFeatureAlertOverride =
            isOrderTypeFeatureAlertDefault || getCurrentValueText()?.let { jsonString ->
                CommonUtils.fromJsonOrNull(jsonString, OrderConditionsMessage::class.java)?.orderConditions?.conditionList?.isEmpty()
            } ?: false

        var show = !CommonUtils2.isEmptyCollection(conditionsList?.availableConditions)
        var editOnly = false

        if (orderDataHolder != null) {
            val orderTypeInfo = orderDataHolder.orderTypeInfo

            if (orderTypeInfo != null &&
                (orderTypeInfo.isConditional || isOrderTypeFeatureAlertOverride) &&
                conditionsList != null && !CommonUtils2.isEmptyCollection(conditionsList.availableConditions)) {
                if (orderDataHolder.isNewOrder || isOrderTypeFeatureAlertOverride) {
                    if (orderDataHolder.allowsBypassVerification()) {
                        logger.log("Hide Conditions Row: OE mode \"${if (orderDataHolder.allowsBypassVerification()) "simple" else "complex"}\"", true)
                        show = false
                        editOnly = true
                    } else {
                        show = true
                    }
                } else {
                    if (logger.extLogEnabled()) {
                        logger.log("Hide Conditions Row: pending order and conditions are missing")
                    }
                    show = false
                }
            } else {
                logger.log("Hide Conditions Row: $orderTypeInfo, supporting state: ${conditionsList?.availableConditions ?: "Conditions aren't supported"}", true)
                show = false
            }
        } else if (displayMode == DisplayMode.ORDER_PREVIEW) {
            if (show) {
                show = !CommonUtils2.isEmptyCollection(getCurrentValueText()?.let { json ->
                    CommonUtils.fromJsonOrNull(json, OrderConditionsMessage::class.java)?.orderConditions?.conditionList
                })
            }
        }

        BaseUIUtil.setVisibleOrGone(rowView, show)

        orderDataHolder?.onSelectionChanged(show || editOnly)
    }

    /**
     * Passing true, as updateButtons and setConditionsValue do when conditions exist, hides the
     * empty-state view and shows the content view; false does the opposite.
     */
    fun setEmptyState(isEmpty: Boolean) {
        BaseUIUtil.setVisibleOrGone(emptyStateView, !isEmpty)
        BaseUIUtil.setVisibleOrGone(conditionsContentView, isEmpty)
    }

    val isContentVisible: Boolean
        get() = conditionsContentView != null && conditionsContentView.visibility == View.VISIBLE

    /**
     * Refreshes both badge indicators from the conditional orders intro, then reapplies the
     * holder's rules (null without a holder) through onRulesLoaded, which updates visibility and
     * re-renders.
     */
    override fun reset() {
        indicatorViews.stream().forEach {
            BadgeUpdater(it)
        }

        onRulesLoaded(if (orderDataHolder != null) orderDataHolder.rulesResponse else null)
    }

    override fun isValueAllowed(value: Any?): Boolean {
        return hasConditionsForValue(value as String?)
    }

    /**
     * Rebuilds the container from scratch: the status line, the outside-regular-trading-hours
     * summary, then the condition rows in groups. Rows in a group are numbered from 1, and each
     * row after the first carries an and or or word.
     */
    fun renderConditions(
        conditionsMessage: OrderConditionsMessage,
        rulesResponse: OrderRulesResponse?
    ) {
        conditionsContainer.removeAllViews()
        statusText.setText(
            if (conditionsMessage.orderConditions.isCancelOrder) StringIds2.conditions_cancel_order
            else StringIds2.conditions_submit_order)

        val summaryLabel = AndroidResources.getString(if (conditionsMessage.orderConditions.allowOutsideTradingHours)
            StringIds2.outside_rth_allowed else StringIds2.outside_rth_not_allowed)
        val summaryString = AndroidResources.getString(StringIds2.conditions_outside_rth_format)

        // The two color spans assume the label ends the formatted string; the text before the
        // label gets the label color.
        val summaryValueText = String.format(summaryString, summaryLabel)
        summaryText.text = SpannableStringBuilder(summaryValueText).apply {
                setSpan(ForegroundColorSpan(BaseUIUtil.getThemeColor(conditionsContainer.context,
                    ColorIds.conditions_summary_label_color)),
                    0, summaryValueText.length - summaryLabel.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                // The value span covers the trailing label through the last character.
                setSpan(ForegroundColorSpan(BaseUIUtil.getThemeColor(conditionsContainer.context,
                    ColorIds.conditions_summary_value_color)),
                    summaryValueText.length - summaryLabel.length,
                    summaryValueText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }

        val inflater = LayoutInflater.from(conditionsContainer.context)
        // Reset to 1 whenever a new group opens.
        var conditionIndex = 1
        val conditionList = rulesResponse?.availableConditions?.let {
            CommonUtils.fromJsonOrNull(it, AvailableConditionList::class.java)
        }
        var currentGroup: ViewGroup? = null
        val deferredConditions: MutableList<OrderCondition> = ArrayList()

        // A condition opens a new group unless it is chained with "and" to the previous one
        fun appendConditionRow(
            inflater: LayoutInflater,
            orderRulesDescriptors: AvailableConditionList?,
            condition: OrderCondition,
            standalone: Boolean
        ) {
            // A row opens a new group only when it is not standalone and its operator is null or
            // or. An or separator goes before every group except the first. And rows and
            // standalone rows go into the current group.
            if (!standalone &&
                (condition.logicalOperator == null ||
                    CommonUtils2.equalsIgnoreCaseSafe("or", condition.logicalOperator))) {
                if (currentGroup != null) {
                    val orLabelView = inflater.inflate(LayoutIds.conditions_or_separator, null)
                    orLabelView.findViewById<TextView>(ViewIds.or_separator_text).let {
                        it.paint.textSize = AndroidResources.getDimensionPixels(
                            if (displayMode == DisplayMode.ORDER_ENTRY) DimenRes.conditions_text_size
                            else DimenRes.conditions_preview_text_size).toFloat()
                        val orLabelParams = it.layoutParams as ViewGroup.MarginLayoutParams
                        orLabelParams.setMargins(
                            0, if (displayMode == DisplayMode.ORDER_ENTRY)
                                BaseUIUtil.dpToPx(8) else BaseUIUtil.dpToPx(4), 0,
                            if (displayMode == DisplayMode.ORDER_ENTRY)
                                BaseUIUtil.dpToPx(8) else BaseUIUtil.dpToPx(4))
                        it.layoutParams = orLabelParams
                    }
                    conditionsContainer.addView(orLabelView)
                }

                val newGroup: ViewGroup = inflater.inflate(LayoutIds.conditions_group, null) as ViewGroup
                newGroup.background = AppCompatResources.getDrawable(inflater.context,
                    if (displayMode == DisplayMode.ORDER_ENTRY)
                        Drawables.conditions_group_background else Drawables.conditions_group_background_preview)
                currentGroup = newGroup
                conditionsContainer.addView(newGroup)
                conditionIndex = 1
            }

            // A condition that cannot be formatted gets no row and does not advance the index.
            formatConditionText(condition, orderRulesDescriptors)?.let { text ->
                val row: View = inflater.inflate(LayoutIds.condition_item, null)
                val orderIndexText = row.findViewById<TextView>(ViewIds.condition_index)
                val conditionValueText = row.findViewById<TextView>(ViewIds.condition_text)
                val textSize = AndroidResources.getDimensionPixels(if (displayMode == DisplayMode.ORDER_ENTRY)
                    DimenRes.conditions_text_size
                else DimenRes.conditions_preview_text_size).toFloat()

                orderIndexText.paint.textSize = textSize
                conditionValueText.paint.textSize = textSize

                orderIndexText.text = "$conditionIndex. "

                val prefix = StringBuilder("")

                // The word comes from the row's own operator: and gives the and string, and any
                // other operator, including null, gives the or string.
                if (conditionIndex != 1) {
                    prefix.append(AndroidResources.getString(
                        if (CommonUtils2.equalsIgnoreCaseSafe("and", condition.logicalOperator))
                            StringIds2.condition_and else StringIds2.condition_or))
                    prefix.append(" ")
                }

                prefix.append(text)
                conditionIndex++

                if (isItalicStyle()) {
                    val spannable = SpannableStringBuilder(prefix)
                    spannable.setSpan(StyleSpan(Typeface.ITALIC), 0, prefix.length, 0)
                    conditionValueText.text = spannable
                } else {
                    conditionValueText.text = prefix
                }

                currentGroup?.addView(row)
            }
        }

        // First pass: draws and-chains in list order and defers every condition that neither
        // continues nor starts one.
        for ((i, condition) in conditionsMessage.orderConditions.conditionList.withIndex()) {
            if ("and".equals(condition.logicalOperator, ignoreCase = true)) {
                appendConditionRow(inflater, conditionList, condition, false)
            } else if (condition.logicalOperator == null ||
                "or".equals(condition.logicalOperator, ignoreCase = true)) {
                // size >= i + 2 ensures a next condition exists before it is read; a null or or
                // condition followed by an and condition starts that chain.
                if (conditionsMessage.orderConditions.conditionList.size >= i + 2 && "and".equals(
                        conditionsMessage.orderConditions.conditionList[i + 1].logicalOperator, ignoreCase = true)) {
                    appendConditionRow(inflater, conditionList, condition, false)
                } else {
                    deferredConditions.add(condition)
                }
            } else {
                deferredConditions.add(condition)
            }
        }

        // Second pass: the first deferred condition opens a new group, and later ones join the
        // current group. Example with operators null, and, or: the first two form group one as "1.
        // A" and "2. and B"; the third is deferred and then drawn after an or separator as "1. C".
        for ((i, condition) in deferredConditions.withIndex()) {
            appendConditionRow(inflater, conditionList, condition, i != 0)
        }
    }

    /**
     * reset runs first, so visibility is recomputed from the current rules before the new string
     * is applied. A null model or null conditions sets the value to null.
     */
    private fun applyValueFromModel(value: Any?) {
        val displayModel = value as OrderDisplayModel?
        val newCondition = displayModel?.conditions
        reset()
        setConditionsValue(newCondition?.toString())
    }

    /**
     * Order type and side changes always count for this row; other rule types defer to the base
     * class.
     */
    override fun isActiveFor(rulesType: OrderRulesType?): Boolean {
        return when (rulesType) {
            OrderRulesType.ORDER_TYPE_CHANGE,
            OrderRulesType.SIDE_CHANGE -> true
            else -> super.isActiveFor(rulesType)
        }
    }

    override fun getCurrentValueText(): String? = currentValue as String?

    fun getOrderTypeNames(isCancelOrder: Boolean): List<String> {
        orderDataHolder?.rulesResponse?.let { response ->
            val orderTypes = response.getOrderTypes(true)
                .filter { orderType ->
                    orderType.isConditional && ((isCancelOrder && orderType.hasConditionalCancel()) ||
                            (!isCancelOrder && orderType.hasConditionalSubmit()))
                }
            val orderTypeNames = mutableListOf<String>().apply {
                addAll(orderTypes.mapNotNull { it.orderType.displayName })
            }
            if (response.isDisabled) {
                orderTypeNames.add(AndroidResources.getString(
                    if (isCancelOrder) StringIds2.other_cancel_order_types else StringIds2.other_submit_order_types))
            }
            return orderTypeNames
        }

        return emptyList()
    }

    /**
     * If the holder's order is not modifiable, the value always passes. A value with at least one
     * condition passes only when the order type is conditional and supports the value's action,
     * cancel or submit. Null, unparsable or empty values fall back to the base isValueAllowed.
     */
    open fun hasConditionsForValue(value: String?): Boolean {
        if (orderDataHolder != null && !orderDataHolder.isModifiable()) {
            return true
        }

        val orderTypeInfo = orderDataHolder?.orderTypeInfo

        value?.let { json ->
            val conditionsMessage =
                CommonUtils.fromJsonOrNull(json, OrderConditionsMessage::class.java)
            if (conditionsMessage != null && conditionsMessage.orderConditions.conditionList.isNotEmpty()) {
                return orderTypeInfo != null && orderTypeInfo.isConditional &&
                        if (conditionsMessage.orderConditions.isCancelOrder)
                            orderTypeInfo.hasConditionalCancel() else orderTypeInfo.hasConditionalSubmit()
            }
        }

        return super.isValueAllowed(value)
    }

    fun refresh() {
        reset()
    }

    /**
     * Uses the holder's rules when a holder exists, otherwise the last rules passed to
     * onRulesLoaded.
     */
    fun reloadConditions() {
        bindConditions(if (orderDataHolder != null) orderDataHolder.rulesResponse else lastRulesResponse)
        updateVisibility()
    }

    /**
     * Buttons are updated even while the row is hidden; the loader call and rendering happen only
     * when the row is visible. applyConditions runs first so that missing rules and the base
     * currency are requested, and their arrival triggers another reload through the flow.
     */
    fun bindConditions(rulesResponse: OrderRulesResponse?) {
        val conditionsMessage =
            getCurrentValueText()?.let {
                CommonUtils.fromJsonOrNull(it, OrderConditionsMessage::class.java)
            }
        updateButtons(conditionsMessage)

        if (rowView.visibility == View.GONE) {
            return
        }

        conditionsMessage?.let {
            orderConditionsControllerSubscription.applyConditions(it)
            renderConditions(it, rulesResponse)
        }
    }

    fun clearConditions() {
        setConditionsValue(null)
        releaseRecords()
    }

    /**
     * After reloading, clears the event on the loader's current state, so a later collection of
     * that same state, as after a lifecycle restart, does not reload again.
     */
    private fun onConditionEvent(eventState: OrderConditionsControllerViewState) {
        if (eventState.updateConditionListEvent != null) {
            reloadConditions()
            orderConditionsControllerSubscription.clearState()
        }
    }

    /**
     * Remove and add are offered only for new orders, depending on whether conditions exist. Edit
     * needs conditions, a holder whose order has not started, and a conditional order type. When
     * conditions exist, the content view is also forced visible; with none, the empty state is
     * left as it is.
     */
    fun updateButtons(conditionsMessage: OrderConditionsMessage?) {
        val hasConditions = !CommonUtils2.isEmptyCollection(conditionsMessage?.orderConditions?.conditionList)
        val isNewOrder: Boolean = orderDataHolder?.isNewOrder ?: false
        BaseUIUtil.setVisibleOrGone(removeButtonView, hasConditions && isNewOrder)
        BaseUIUtil.setVisibleOrGone(addButtonView, !hasConditions && isNewOrder)
        BaseUIUtil.setVisibleOrGone(editButtonView, hasConditions &&
                (orderDataHolder != null && !orderDataHolder.isStarted &&
                        orderDataHolder.orderTypeInfo?.isConditional == true))
        BaseUIUtil.setVisibleOrGone(summaryContainer, hasConditions)
        if (hasConditions) {
            setEmptyState(true)
        }
    }

    /**
     * Closes the conditional orders intro and hides its badge before any checks. Needs a holder
     * whose rules carry available conditions. An unselected account shows a dialog instead, and an
     * account without an id returns silently. The editor receives the draft value, the available
     * conditions, the order duration, whether cancel triggers are allowed, the contract's
     * conidExch and the cancel-capable order type names.
     */
    fun startOrderConditionsScreen() {
        val intro = OrderEntryIntro.CONDITIONAL_ORDERS
        intro.close()
        intro.hideNewBadge()

        if (orderDataHolder == null) {
            logger.err("orderDataHolder was null inside OrderConditionsController#startOrderConditionsScreen()")
            return
        }

        val orderMode = orderDataHolder.orderMode
        // Any mode other than DAY, including null, disables the duration choice; a null mode is
        // shown with the DAY_DEFAULT name.
        val disableOrderDuration = !CoreUtils.objectsEqual(orderMode, TimeInForce.DAY)
        val orderDuration: String = orderMode?.displayName ?: TimeInForce.DAY_DEFAULT.displayName
        val availableConditions = orderDataHolder.rulesResponse?.availableConditions!!
        val isAccountSelected = orderDataHolder.account != Account.NOT_SELECTED
        if (!isAccountSelected) {
            orderEditProvider.showAccountNotSelectedDialog()
        } else {
            val accountId = orderDataHolder.account?.id ?: return
            orderEditProvider.activity?.let {
                val launcher = conditionsLauncher
                val orderConditionsDraft = getCurrentValueText()
                val allowTrigger = orderDataHolder.orderTypeInfo?.hasConditionalCancel() ?: false
                val isExistingOrder = !orderDataHolder.isNewOrder
                val conidExch = orderEditProvider.recordOrSnapshot.conidExch()
                val orderTypeNames = getOrderTypeNames(true)

                OrderConditionsActivity.launch(
                    it,
                    launcher,
                    OrderConditionsFragmentParams(
                        orderConditionsDraft,
                        availableConditions,
                        allowTrigger,
                        disableOrderDuration,
                        orderDuration,
                        false,
                        isExistingOrder,
                        accountId,
                        conidExch,
                        orderTypeNames),
                    false
                )
            }
        }
    }

    /**
     * Unsubscribes recordListener from every pending record so that no more re-renders arrive from
     * them.
     */
    fun releaseRecords() {
        if (selectedRecords.isNotEmpty()) {
            selectedRecords.forEach {
                it.unsubscribe(recordListener)
            }
            selectedRecords.clear()
        }
    }

    /**
     * Telemetry hears about every call, but the value, visibility and rendering change only when
     * the new string differs. For new orders, the empty state is refreshed on every call, and the
     * content is shown when the value holds at least one condition.
     */
    fun setConditionsValue(value: String?) {
        OrderEntryTelemetryManager.onConditionsChanged(value)
        if (!CoreUtils.stringsEqual(value, getCurrentValueText())) {
            val prevValue = getCurrentValueText()
            setValue(value)
            telemetry.record(prevValue, getCurrentValueText())
            updateRowVisibility(if (orderDataHolder != null) orderDataHolder.rulesResponse else lastRulesResponse)
            reloadConditions()
        }
        if (orderDataHolder != null) {
            if (orderDataHolder.isNewOrder) {
                setEmptyState(getCurrentValueText()?.let { json ->
                    CommonUtils.fromJsonOrNull(json, OrderConditionsMessage::class.java)?.orderConditions?.conditionList
                }?.isNotEmpty() == true)
            }
        }
    }

    /**
     * Stores the rules for holderless use, then recomputes visibility before re-rendering, because
     * bindConditions skips rendering while the row is hidden.
     */
    fun onRulesLoaded(rulesResponse: OrderRulesResponse?) {
        lastRulesResponse = rulesResponse
        updateRowVisibility(rulesResponse)
        reloadConditions()
    }

    /**
     * Returns the record's description when it is non-empty and stops listening to that record.
     * Otherwise it subscribes to the record and returns null, so a later record update re-renders
     * with the symbol. A null key returns null.
     */
    fun resolveRecordSymbol(conidExch: String?): String? {
        return if (conidExch == null) {
            null
        } else {
            val rec =
                Control.instance().getRecord(conidExch)
            val symbol =
                TextSpanUtils.helper.describeRecord(rec)

            if (symbol.isNotEmpty()) {
                rec.unsubscribe(recordListener)
                selectedRecords.remove(rec)
                symbol
            } else {
                rec.subscribe(recordListener)
                selectedRecords.add(rec)
                null
            }
        }
    }

    /**
     * Maps >= and <= to the ≥ and ≤ characters and null to an empty string; any other operator is
     * returned unchanged.
     */
    fun operatorSymbol(op: String?): String {
        val symbol = when (op) {
            ">=" -> "\u2265"
            "<=" -> "\u2264"
            null -> ""
            else -> op
        }
        return symbol
    }

    fun onDestroy() {
        releaseRecords()
    }

    /**
     * Header taps open the editor only while the edit button is visible, so they follow the rules
     * in updateButtons.
     */
    fun onEditClicked() {
        if (editButtonView != null && editButtonView.visibility == View.VISIBLE) {
            startOrderConditionsScreen()
        }
    }

    /*
     * Applies every new order rules state emitted by the loader
     */
    fun observeConditions(scope: CoroutineScope) {
        // Runs in the caller's scope and only stores each state in viewState; collectLatest drops
        // an unfinished handler when a newer state arrives.
        scope.launch {
            orderConditionsControllerSubscription.flow.collectLatest { state ->
                onViewState(state)
            }
        }
    }

    private fun onViewState(state: OrderConditionsControllerViewState) {
        viewState = state
    }

    /**
     * Called like a function with an indicator view. It shows the view only while the conditional
     * orders intro still allows its badge, so after startOrderConditionsScreen hides the badge,
     * the next reset hides the indicators.
     */
    object BadgeUpdater {
        operator fun invoke(iconView: View?) {
            val canShow = OrderEntryIntro.CONDITIONAL_ORDERS.badgeCanBeShown()
            BaseUIUtil.setVisibleOrGone(iconView, canShow)
        }
    }
}
