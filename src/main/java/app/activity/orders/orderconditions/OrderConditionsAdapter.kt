/*
 * Renders the order-conditions editor as a RecyclerView list built on ListAdapter, with CellUtil
 * doing the list diffing. getItemViewType turns each item's itemType id into a view type,
 * onCreateViewHolder maps that id to one holder class, and the payload overload of
 * onBindViewHolder casts the item to the matching model class and binds it. Condition cells
 * implement ConditionCellBindable, so a MARKET_DATA payload runs a lighter refreshMarketData
 * instead of a full bindItem. No holder edits the model itself: every tap, toggle or edit is
 * passed to OrderConditionsListener, and most handlers also report onUserInteraction.
 */
package app.activity.orders.orderconditions

import android.content.Context
import android.graphics.Typeface
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextClock
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.compat.AndroidResources
import app.contract2.ContractDescriptor
import app.contract2.SecType
import app.shared.util.BaseUIUtil
import control.Control
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import sab.gt.app.R
import sab.gt.shared.logos.CompanyLogoLoader
import utils.TextSpanUtils as LinkRouter
import utils.OrderConditionsInputCell
import utils.OrderConditionsSelector

/**
 * Holders are inner classes, so they share the inflater, the date/time formats and the listener
 * passed in here.
 */
class OrderConditionsAdapter(
    context: Context,
    private val listener: OrderConditionsListener
) : ListAdapter<IConditionItem, OrderConditionsAdapter.ConditionViewHolder>(CellUtil) {
    /**
     * Built once from the constructor context; each holder's super constructor uses it to inflate
     * its row layout.
     */
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Built once as a clock pattern: abbreviated month and day, then the locale's short time
     * pattern, then " zz" for the zone name. In a US English locale the short time pattern is
     * "h:mm a", which gives "MMM dd h:mm a zz". The cast throws ClassCastException if
     * getTimeInstance does not return a SimpleDateFormat.
     */
    private val dateTimePattern = SimpleDateFormat("MMM dd", Locale.getDefault()).toPattern() + " " + (DateFormat.getTimeInstance(DateFormat.SHORT) as SimpleDateFormat).toPattern() + " zz"
    /**
     * java.time formatters in the localized SHORT style, used only for the date and time fields of
     * DateTimeCellHolder.
     */
    private val dateFormatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT)
    private val timeFormatter = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)

    /**
     * Callbacks that identify a row pass its conditionRefId, so the receiver finds and changes the
     * model itself; the adapter only reports the event.
     */
    interface OrderConditionsListener {
        fun onOrSelected(conditionRefId: String)
        fun onAndSelected(conditionRefId: String)
        fun onUserInteraction()
        fun onInputCellChanged(conditionRefId: String, inputCellParams: OrderConditionsInputCell.InputCellParams)
        fun onSelectorChanged(conditionRefId: String, selectorParams: OrderConditionsSelector.SelectorParams)
        fun onAvailableConditionSelected(item: AvailableConditionItem, extPositionHeader: OrderConditionsToolSearchResultHolder?)
        fun onConditionDeleted(conditionRefId: String, deleteRownlySelectedOrder: Boolean)
        fun onDateEdit(conditionRefId: String)
        fun onTimeEdit(conditionRefId: String)
        fun onHeaderSelectorChanged(selectorParams: OrderConditionsSelector.SelectorParams)
        fun onPriceMethodClick(conditionRefId: String)
        fun onExtHoursChanged()
    }

    /**
     * Implemented by every condition-cell holder, so onBindViewHolder can pick a full bind or a
     * market-data refresh in one branch without knowing the concrete holder.
     */
    private interface ConditionCellBindable {
        fun bindItem(item: ConditionCellItem)
        fun refreshMarketData(item: ConditionCellItem)
    }

    /**
     * Inflates resId into the parent without attaching it, since RecyclerView attaches the view
     * itself.
     */
    abstract inner class ConditionViewHolder(parent: ViewGroup, resId: Int) :
        RecyclerView.ViewHolder(inflater.inflate(resId, parent, false)) {

        /**
         * A tap anywhere on the row counts as user interaction. A subclass that sets its own
         * itemView click listener, as AllowExtHoursHolder does, replaces this one.
         */
        init{
            itemView.setOnClickListener{
                listener.onUserInteraction()
            }
        }
    }

    private inner class HeaderHolder(parent: ViewGroup) :
        ConditionViewHolder(parent, R.layout.order_conditions_header_item) {
        private val descriptionLine1 = itemView.findViewById<TextView>(R.id.tvDesc1)
        private val descriptionLine2 = itemView.findViewById<TextView>(R.id.tvDesc2)
        private val selector = itemView.findViewById<OrderConditionsSelector>(R.id.submitIfCancelIfSelector)

        /**
         * Both description lines and the selector are set again on every bind, so a recycled
         * header shows no stale state.
         */
        fun bindItem(item: ConditionHeaderItem) {
            // In modify mode, show post-order disclaimer instead of submit-time disclaimer
            descriptionLine1.text = if (item.isModifyMode)
                AndroidResources.getString(R.string.CONDITIONAL_ORDERS_MODIFICATION_DISCLAIMER_POST_ORDER_SUBMIT)
            else
                AndroidResources.getString(R.string.ORDER_CONDITIONS_HEADER_DESC_1)
            // FROM_HTML_MODE_LEGACY turns the markup in the chosen string resource into styled
            // text. The cancel or submit variant follows item.isCancelOrder.
            descriptionLine2.text = Html.fromHtml(AndroidResources.getString(if(item.isCancelOrder) R.string.ORDER_CONDITIONS_HEADER_DESC_2_CANCEL else R.string.ORDER_CONDITIONS_HEADER_DESC_2_SUBMIT), Html.FROM_HTML_MODE_LEGACY)

            // The first flag is true for submit mode. The second is true only when the order is
            // not being modified and conditional cancellation is allowed.
            val selectorParams = OrderConditionsSelector.SelectorParams(!item.isCancelOrder, !item.isModifyMode && item.allowConditionalCancellation)
            selector.params = selectorParams

            // A new lambda replaces the previous bind's listener; the header's change is reported
            // without a conditionRefId.
            selector.setOnParamsChangedListener {
                listener.onUserInteraction()
                listener.onHeaderSelectorChanged(it)
            }
            selector.setOnClickListener {
                listener.onUserInteraction()
            }
        }
    }

    private inner class AvailableConditionHolder(parent: ViewGroup) :
        ConditionViewHolder(parent, R.layout.order_conditions_available_condition_item) {
        private val actionIcon = itemView.findViewById<ImageView>(R.id.ivAction)
        private val label = itemView.findViewById<TextView>(R.id.tvLabel)
        private val container = itemView.findViewById<View>(R.id.availableItemContainer)
        private val background = itemView.findViewById<View>(R.id.background2)

        /**
         * The title and icon come from the condition type, so adding a type needs no change here.
         */
        fun bindItem(item: AvailableConditionItem) {
            label.text = item.orderConditionType.availableConditionRowTitle()
            actionIcon.setImageResource(item.orderConditionType.iconResId)
            container.setOnClickListener {
                listener.onUserInteraction()
                // Rows picked from the plain list pass null for extPositionHeader.
                listener.onAvailableConditionSelected(item, null)
            }

            // The corner shape follows the row's place in its run. A run of one uses the fully
            // rounded background, the first row uses the top shape, the last the bottom shape, and
            // any other row the middle shape. For three rows that gives top, middle, bottom.
            container.background = AppCompatResources.getDrawable(itemView.context, if (item.isFirst && item.isLast) R.drawable.available_order_conditions_item_background else if (item.isFirst) R.drawable.available_order_conditions_top_item_background else if (item.isLast) R.drawable.available_order_conditions_bottom_item_background else R.drawable.available_order_conditions_middle_item_background)

            // A row inside a group (groupId not null) shows the second background and gets width
            // 0, which in ConstraintLayout means match-constraint, so its constraints set its
            // width. A row outside a group fills the parent.
            background.visibility = if (item.groupId != null) View.VISIBLE else View.GONE

            (container.layoutParams as ConstraintLayout.LayoutParams).width = if (item.groupId == null) ViewGroup.LayoutParams.MATCH_PARENT else 0
        }
    }

    private inner class AndOrHolder(parent: ViewGroup) :
        ConditionViewHolder(parent, R.layout.order_conditions_and_or_item) {
        private val bottomLine = itemView.findViewById<View>(R.id.bottomLine)
        private val andLabel = itemView.findViewById<TextView>(R.id.tvAnd)
        private val orLabel = itemView.findViewById<TextView>(R.id.tvOr)
        private val background = itemView.findViewById<View>(R.id.background2)

        /**
         * Only the label for the current operator is shown; the other is hidden by selectLabel.
         */
        fun bindItem(item: AndOrItem) {
            selectLabel(item.isAnd)

            val selectedLabel = if (item.isAnd) andLabel else orLabel
            styleLabel(selectedLabel, item)

            // The bottom line shows only for a clicked connector, and the second background only
            // for AND.
            bottomLine.visibility = if (item.isClicked) View.VISIBLE else View.GONE
            background.visibility = if (item.isAnd) View.VISIBLE else View.GONE

            // In modify mode the shown label is drawn at half alpha and disabled, and a disabled
            // view does not deliver clicks to its listener.
            val enabled = !item.isModifyMode
            selectedLabel.alpha = if (enabled) 1.0f else 0.5f
            selectedLabel.isEnabled = enabled
        }

        /**
         * Exactly one label is visible after each call, whatever the recycled view showed before.
         */
        private fun selectLabel(isAnd: Boolean){
            if(isAnd){
                setLabelVisible(andLabel, true)
                setLabelVisible(orLabel, false)
            } else{
                setLabelVisible(orLabel, true)
                setLabelVisible(andLabel, false)
            }
        }

        /**
         * New LinearLayout.LayoutParams replace any set in the layout XML. A hidden label stays
         * INVISIBLE but gets height 0, so it takes up no height.
         */
        private fun setLabelVisible(tvLabel: TextView, visible: Boolean) {
            if(visible){
                tvLabel.visibility = View.VISIBLE
                tvLabel.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            } else {
                tvLabel.visibility = View.INVISIBLE
                tvLabel.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0)
            }
        }

        /**
         * Clickable connectors get a ripple. A clicked one is tinted with colorAccent and uses
         * fg_inverse text for contrast, and an unclicked one uses fg_primary.
         */
        private fun styleLabel(tvLabel: TextView, item: AndOrItem) {
            tvLabel.background = AppCompatResources.getDrawable(itemView.context, if(item.isClickable) R.drawable.order_conditions_and_or_ripple_background else R.drawable.order_conditions_and_or_non_ripple_background)
            tvLabel.backgroundTintList = if(item.isClicked) BaseUIUtil.getThemeColorStateList(itemView.context, R.attr.colorAccent) else null

            // The callback follows the shown operator, so tapping the visible AND label calls
            // onAndSelected and the OR label calls onOrSelected. onUserInteraction is reported
            // after the choice.
            tvLabel.setOnClickListener {
                if(item.isAnd){
                    listener.onAndSelected(item.conditionItemRefId)
                } else {
                    listener.onOrSelected(item.conditionItemRefId)
                }

                listener.onUserInteraction()
            }
            tvLabel.setTextColor(BaseUIUtil.getThemeColor(itemView.context, if(item.isClicked) R.attr.fg_inverse else R.attr.fg_primary))
        }
    }

    private inner class GroupEdgeHolder(parent: ViewGroup) :
        ConditionViewHolder(parent, R.layout.order_conditions_group_vertical_edge) {
        /**
         * The top and bottom edges share one layout; the bottom edge is the same view turned 180
         * degrees. Rotation is set on every bind, so a recycled view never keeps an old angle.
         */
        fun bindItem(item: GroupVerticalEdgeItem) {
            itemView.rotation = if (item.isTop) 0f else 180f
        }
    }

    /**
     * Has no bindItem and no branch in onBindViewHolder, so the row shows its layout unchanged.
     */
    private inner class GfisAdHolder(parent: ViewGroup) :
        ConditionViewHolder(parent, R.layout.gfis_row_order_conditions)

    /**
     * Also never bound; its content comes entirely from the layout.
     */
    private inner class DisclaimerHolder(parent: ViewGroup) : ConditionViewHolder(parent, R.layout.order_conditions_modification_disclaimer_item)

    private inner class AllowExtHoursHolder(parent: ViewGroup) : ConditionViewHolder(parent, R.layout.order_conditions_allow_ext_hours_item) {
        private val switchExtHours = itemView.findViewById<SwitchCompat>(R.id.swExtHours)

        private val labelExtHours = itemView.findViewById<TextView>(R.id.tvExtHours)

        /**
         * When ext hours are not allowed, the row loses its ripple, the switch and label are
         * disabled, and a tap only reports interaction.
         */
        fun bindItem(item: AllowExtHoursItem) {
            itemView.background = if(item.isAllowed) AppCompatResources.getDrawable(itemView.context, BaseUIUtil.getThemeResourceId(itemView.context, R.attr.selectableItemBackground)) else null

            // When allowed, a tap anywhere on the row flips the switch and then calls
            // onExtHoursChanged. That call carries no value, so the receiver must read the new
            // state itself.
            val rowClickListener = if(item.isAllowed) View.OnClickListener{
                listener.onUserInteraction()
                switchExtHours.isChecked = !switchExtHours.isChecked
                listener.onExtHoursChanged()
            } else View.OnClickListener{ listener.onUserInteraction() }

            // Replaces the root click listener installed by ConditionViewHolder.
            itemView.setOnClickListener(rowClickListener)

            switchExtHours.isEnabled = item.isAllowed

            labelExtHours.isEnabled = item.isAllowed

            // The checked state comes from the model on every bind. A flip that the
            // onExtHoursChanged handler does not write back into the model is undone on the next
            // rebind.
            switchExtHours.isChecked = item.isChecked
        }
    }

    private inner class InfoBannerHolder(parent: ViewGroup) :
        ConditionViewHolder(parent, R.layout.order_conditions_info_banner_view_holder) {
        private val infoText: TextView = itemView.findViewById(R.id.tvInfo)

        /**
         * Only the message text changes between banners.
         */
        fun bindItem(item: InfoBannerItem) {
            infoText.text = item.message
        }
    }

    /**
     * Uses the shared condition-cell layout; the init block hides the parts a date condition does
     * not use.
     */
    private inner class DateTimeCellHolder(parent: ViewGroup) : ConditionViewHolder(parent, R.layout.order_conditions_cell_item_date_time), ConditionCellBindable {
        private val label = itemView.findViewById<TextView>(R.id.tvLabel)
        private val clock = itemView.findViewById<TextClock>(R.id.textClock)
        private val deleteIcon = itemView.findViewById<ImageView>(R.id.ivDelete)
        private val selector = itemView.findViewById<OrderConditionsSelector>(R.id.orderConditionsSelector)
        private val dateText = itemView.findViewById<TextView>(R.id.tvExchangeDate)
        private val timeText = itemView.findViewById<TextView>(R.id.tvExchangeTime)

        /**
         * One-time setup: a bold label, the fixed DATE_TIME icon, and no secondary label, logo or
         * external-position text.
         */
        init{
            label.typeface = Typeface.create(label.typeface, Typeface.BOLD)
            itemView.findViewById<View>(R.id.tvLabelSecondary).visibility = View.GONE
            itemView.findViewById<ImageView>(R.id.ivIcon).setImageResource(OrderConditionType.DATE_TIME.iconResId)
            itemView.findViewById<View>(R.id.ivLogo).visibility = View.GONE  // No logo for date/time
            itemView.findViewById<View>(R.id.tvExtPosHolder).visibility = View.GONE

            // The same pattern is used for 12- and 24-hour mode, so the clock looks the same
            // whatever the device's hour setting.
            clock.format24Hour = dateTimePattern
            clock.format12Hour = dateTimePattern
        }

        /**
         * Market-data payloads change nothing here, because the TextClock keeps its time current
         * by itself.
         */
        override fun refreshMarketData(item: ConditionCellItem) {
            return // no market data, we have our trusty native clock
        }

        override fun bindItem(item: ConditionCellItem) {
            label.text = item.conditionType.conditionCellItemHeader()

            // The clock and its " zz" suffix follow the contract's time zone rather than the
            // device's.
            clock.timeZone = item.uiOrderConditionParam.contractTimeZoneString
            bindDeleteButton(deleteIcon, item)

            bindSelector(selector, item)

            // A missing date or time gives null text, so the field shows empty. It turns red only
            // when the item is in error and that field is null. With isError true, a date set and
            // no time, only the time field turns red.
            val date = item.uiOrderConditionParam.date
            val dateString = date?.format(dateFormatter)
            val time = item.uiOrderConditionParam.time
            val timeString = time?.format(timeFormatter)
            dateText.text = dateString
            dateText.background = AppCompatResources.getDrawable(itemView.context, if(item.isError && item.uiOrderConditionParam.date == null) R.drawable.order_conditions_input_cell_background_error else R.drawable.order_conditions_input_cell_ripple_background)
            // The adapter holds no date picker; the listener opens the editor for this row.
            dateText.setOnClickListener{
                listener.onUserInteraction()
                listener.onDateEdit(item.conditionItemRefId)
            }

            timeText.text = timeString
            timeText.background = AppCompatResources.getDrawable(itemView.context, if(item.isError && item.uiOrderConditionParam.time == null) R.drawable.order_conditions_input_cell_background_error else R.drawable.order_conditions_input_cell_ripple_background)
            // Time editing goes through onTimeEdit in the same way as the date field.
            timeText.setOnClickListener{
                listener.onUserInteraction()
                listener.onTimeEdit(item.conditionItemRefId)
            }
        }
    }

    private inner class PlaceholderHolder(parent: ViewGroup) : ConditionViewHolder(parent, R.layout.order_conditions_cell_item_placeholder) {
        private val deleteIcon = itemView.findViewById<ImageView>(R.id.ivDelete)

        /**
         * Only the delete icon is wired. The flag passed is true, the same value bindDeleteButton
         * passes.
         */
        fun bindItem(item: PlaceholderItem){
            deleteIcon.setOnClickListener {
                listener.onConditionDeleted(item.conditionItemRefId, deleteRownlySelectedOrder = true)
            }
        }
    }

    private inner class InstrumentTradedHolder(parent: ViewGroup) :
        ConditionViewHolder(parent, R.layout.order_conditions_cell_item_instrument_traded), ConditionCellBindable {
        private val label = itemView.findViewById<TextView>(R.id.tvLabel)
        private val secondaryLabel = itemView.findViewById<TextView>(R.id.tvLabelSecondary)
        private val deleteIcon = itemView.findViewById<ImageView>(R.id.ivDelete)
        private val exchangeText =  itemView.findViewById<TextView>(R.id.tvExchangeValue)
        private val instrumentTypeText = itemView.findViewById<TextView>(R.id.tvInstrumentTypeValue)
        private val logo = itemView.findViewById<ImageView>(R.id.ivLogo)

        /**
         * One-time setup: hides the clock and icon views and the external-position text, and bolds
         * the label.
         */
        init{
            itemView.findViewById<View>(R.id.textClock).visibility = View.GONE
            itemView.findViewById<View>(R.id.ivIcon).visibility = View.GONE
            itemView.findViewById<View>(R.id.ivIconCircleBackground).visibility = View.GONE
            label.setTypeface(null, Typeface.BOLD)
            itemView.findViewById<View>(R.id.tvExtPosHolder).visibility = View.GONE
        }

        /**
         * The title description and the logo both need a conid, so without one a refresh leaves
         * the row as it was.
         */
        override fun refreshMarketData(item: ConditionCellItem) {
            if(item.uiOrderConditionParam.conditionCondIdEx == null){
                return
            }

            bindTitleSpan(item)

            // isRefresh true keeps the current image unless a new bitmap arrives.
            bindCompanyLogo(logo, item, true)
        }

        override fun bindItem(item: ConditionCellItem) {
            val exchange = item.uiOrderConditionParam.tradeExchange
            label.text = item.conditionType.conditionCellItemHeader()

            bindTitleSpan(item)

            bindCompanyLogo(logo, item, false)

            bindDeleteButton(deleteIcon, item)

            // A null exchange or "ANY" shows the localized ANY label; any other code is shown as
            // it is.
            val exchangeDisplay = if(exchange == "ANY" || exchange == null) AndroidResources.getString(R.string.ANY_V2) else exchange
            exchangeText.setText(exchangeDisplay)

            val instrumentType = item.uiOrderConditionParam.tradeSecType
            // A set type code is turned into a display label via SecType.fromCode; null or "ANY"
            // shows the ANY label.
            val instrumentTypeDisplay = if(instrumentType == "ANY" || instrumentType == null) AndroidResources.getString(R.string.ANY_V2) else SecType.fromCode(instrumentType).resolveLabel()
            instrumentTypeText.setText(instrumentTypeDisplay)
        }

        /**
         * Builds "symbol description", where the description part is " - " plus the record's
         * description, or empty when there is no conid or no description. Only the symbol is bold
         * and enlarged. When there is no symbol, both spans cover the empty range 0 to 0.
         */
        private fun bindTitleSpan(item: ConditionCellItem) {
            val conid = item.uiOrderConditionParam.conditionCondIdEx
            val instrument = item.uiOrderConditionParam.tradeSymbol ?: ""

            val description = if (conid != null) {
                // The record is looked up by conid from the Control singleton.
                val record = Control.getInstance().getRecordByConid(conid)
                record.description()?.let{" - $it"} ?: ""
            } else {
                ""
            }

            val spannableText = SpannableString("$instrument $description")
            val boldSpan = StyleSpan(Typeface.BOLD)
            // With SPAN_EXCLUSIVE_EXCLUSIVE the span covers exactly the symbol characters and does
            // not grow if text is inserted at its edges.
            spannableText.setSpan(boldSpan, 0, instrument.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            val textSizeBig = AndroidResources.getDimensionWithSystemFallback(R.dimen.order_conditions_large_text_size).toFloat()
            val textSizeSmall = AndroidResources.getDimensionWithSystemFallback(R.dimen.order_conditions_medium_text_size).toFloat()
            // The symbol is scaled by the ratio of the large dimen to the medium one. For example,
            // 20 and 16 give 1.25, so the symbol is drawn 25% larger than the rest of the text.
            val sizeSpan = RelativeSizeSpan(textSizeBig / textSizeSmall)
            spannableText.setSpan(sizeSpan, 0, instrument.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            secondaryLabel.setText(spannableText)
        }
    }

    private inner class ToolWithLabelHolder(parent: ViewGroup) :
        ConditionViewHolder(parent, R.layout.order_conditions_cell_item_tool_with_label), ConditionCellBindable {
        private val label = itemView.findViewById<TextView>(R.id.tvLabel)
        private val secondaryLabel = itemView.findViewById<TextView>(R.id.tvLabelSecondary)
        private val deleteIcon = itemView.findViewById<ImageView>(R.id.ivDelete)
        private val inputCellLabel = itemView.findViewById<TextView>(R.id.tvInputCellLabel)
        private val selector = itemView.findViewById<OrderConditionsSelector>(R.id.orderConditionsSelector)
        private val inputCell = itemView.findViewById<OrderConditionsInputCell>(R.id.orderConditionsInputCell)
        private val logo = itemView.findViewById<ImageView>(R.id.ivLogo)
        private val extPositionText = itemView.findViewById<TextView>(R.id.tvExtPosHolder)

        /**
         * Hides the clock and icon views, which this cell type does not use.
         */
        init{
            itemView.findViewById<View>(R.id.textClock).visibility = View.GONE
            itemView.findViewById<View>(R.id.ivIcon).visibility = View.GONE
            itemView.findViewById<View>(R.id.ivIconCircleBackground).visibility = View.GONE
        }

        /**
         * Updates only what depends on market data or the record: the summary, the market-data
         * line, the logo and the external-position text. The selector and input cell keep their
         * current state, so a refresh does not overwrite what the user is typing.
         */
        override fun refreshMarketData(item: ConditionCellItem) {
            val context = itemView.context

            bindRecordSummary(label, item, context)

            secondaryLabel.text = item.conditionType.getMarketDataSpannable(item, context)

            bindCompanyLogo(logo, item, true)

            bindRecordName(extPositionText, item)
        }

        /**
         * A full bind also rewires delete, the selector and the input cell with this item's ref
         * id.
         */
        override fun bindItem(item: ConditionCellItem) {
            val context = itemView.context

            bindRecordSummary(label, item, context)

            secondaryLabel.text = item.conditionType.getMarketDataSpannable(item, context)

            // Load and set logo
            bindCompanyLogo(logo, item, false)

            bindDeleteButton(deleteIcon, item)

            bindSelector(selector, item)

            bindInputCell(inputCell, item)

            // bindSelector runs for every type; types without a greater/less selector just hide
            // it.
            selector.visibility = when(item.conditionType.hasGteLteSelector()) {
                true -> View.VISIBLE
                false-> View.GONE
            }

            inputCellLabel.text = item.conditionType.conditionCellItemInputLabel()

            bindRecordName(extPositionText, item)
        }
    }

    private inner class UserMetricsHolder(parent: ViewGroup) : ConditionViewHolder(parent, R.layout.order_conditions_cell_item_user_metrics), ConditionCellBindable {
        private val label = itemView.findViewById<TextView>(R.id.tvLabel)
        private val secondaryLabel = itemView.findViewById<TextView>(R.id.tvLabelSecondary)
        private val deleteIcon = itemView.findViewById<ImageView>(R.id.ivDelete)
        private val selector = itemView.findViewById<OrderConditionsSelector>(R.id.orderConditionsSelector)
        private val inputCell = itemView.findViewById<OrderConditionsInputCell>(R.id.orderConditionsInputCell)
        private val hintText = itemView.findViewById<TextView>(R.id.tvUserMetricsInputCellHint)
        private val icon = itemView.findViewById<ImageView>(R.id.ivIcon)

        /**
         * Bolds the label once and hides the clock, logo and external-position views, which this
         * cell does not use.
         */
        init{
            label.typeface = Typeface.create(label.typeface, Typeface.BOLD)

            itemView.findViewById<View>(R.id.textClock).visibility = View.GONE
            itemView.findViewById<View>(R.id.ivLogo).visibility = View.GONE
            itemView.findViewById<View>(R.id.tvExtPosHolder).visibility = View.GONE
        }

        /**
         * The unit string is refreshed as well, because for some types it comes from market data.
         */
        override fun refreshMarketData(item: ConditionCellItem) {
            val context = itemView.context
            secondaryLabel.text = item.conditionType.getMarketDataSpannable(item, context)
            inputCell.setUnitText(getConditionUnitString(item))
        }

        override fun bindItem(item: ConditionCellItem) {
            label.text = item.conditionType.conditionCellItemHeader()

            val context = itemView.context

            secondaryLabel.text = item.conditionType.getMarketDataSpannable(item, context)

            bindDeleteButton(deleteIcon, item)

            bindSelector(selector, item)

            bindInputCell(inputCell, item)

            // The hint row is shown only when the type supplies a hint; a null hint leaves it
            // hidden.
            hintText.visibility = if(item.conditionType.userMetricsHintText() == null) View.GONE else View.VISIBLE
            hintText.setText(item.conditionType.userMetricsHintText())

            // The icon depends on the condition type, so it is set on every bind rather than once
            // in init.
            icon.setImageResource(item.conditionType.iconResId)
        }
    }

    private inner class PriceCellHolder(parent: ViewGroup) : ConditionViewHolder(parent, R.layout.order_conditions_cell_item_price), ConditionCellBindable{
        private val priceMethodText = itemView.findViewById<TextView>(R.id.tvPriceMethodSelector)
        private val priceMethodIcon = itemView.findViewById<ImageView>(R.id.ivPriceMethodSelector)
        private val label = itemView.findViewById<TextView>(R.id.tvLabel)
        private val secondaryLabel = itemView.findViewById<TextView>(R.id.tvLabelSecondary)
        private val deleteIcon = itemView.findViewById<ImageView>(R.id.ivDelete)
        private val selector = itemView.findViewById<OrderConditionsSelector>(R.id.orderConditionsSelector)
        private val inputCell = itemView.findViewById<OrderConditionsInputCell>(R.id.orderConditionsInputCell)
        private val logo = itemView.findViewById<ImageView>(R.id.ivLogo)
        private val extPositionText = itemView.findViewById<TextView>(R.id.tvExtPosHolder)

        /**
         * Hides the clock and both icon views, which the price cell does not use.
         */
        init{
            itemView.findViewById<View>(R.id.textClock).visibility = View.GONE
            itemView.findViewById<View>(R.id.ivIconCircleBackground).visibility = View.GONE
            itemView.findViewById<View>(R.id.ivIcon).visibility = View.GONE
        }

        /**
         * Like ToolWithLabelHolder's refresh, plus the input cell's unit text, which can come from
         * market data.
         */
        override fun refreshMarketData(item: ConditionCellItem) {
            val context = itemView.context

            bindRecordSummary(label, item, context)

            secondaryLabel.text = item.conditionType.getMarketDataSpannable(item, context)

            inputCell.setUnitText(getConditionUnitString(item))

            bindCompanyLogo(logo, item, true)

            bindRecordName(extPositionText, item)
        }

        override fun bindItem(item: ConditionCellItem) {
            val context = itemView.context

            bindRecordSummary(label, item, context)

            secondaryLabel.text = item.conditionType.getMarketDataSpannable(item, context)

            // Load and set logo
            bindCompanyLogo(logo, item, false)

            bindDeleteButton(deleteIcon, item)

            bindSelector(selector, item)

            bindInputCell(inputCell, item)

            // Shows the display name of the chosen trigger method, or nothing when no method id is
            // set.
            val priceMethodString = if (item.uiOrderConditionParam.triggerMethodId != null) {
                PriceTriggerMethod.findById(item.uiOrderConditionParam.triggerMethodId).displayName
            } else ""

            // In modify mode the field gets a background without a ripple and is dimmed below.
            priceMethodText.background = AppCompatResources.getDrawable(itemView.context, if (item.isModifyMode) R.drawable.order_conditions_input_cell_background else R.drawable.order_conditions_input_cell_ripple_background)
            priceMethodText.text = priceMethodString
            // The listener is set in every mode. It reports onPriceMethodClick before
            // onUserInteraction, the reverse of most other handlers here.
            priceMethodText.setOnClickListener{
                listener.onPriceMethodClick(item.conditionItemRefId)
                listener.onUserInteraction()
            }

            // Gray out price method when in modify mode
            val priceMethodAlpha = if (item.isModifyMode) 0.5f else 1.0f
            priceMethodText.alpha = priceMethodAlpha
            priceMethodIcon.alpha = priceMethodAlpha

            bindRecordName(extPositionText, item)
        }
    }

    /**
     * Shared by every condition cell. The icon is hidden while modifying an order, and the true
     * flag passed on delete marks the removal of just this row.
     */
    private fun bindDeleteButton(deleteIcon: ImageView, item: ConditionCellItem) {
        deleteIcon.visibility = if (!item.isModifyMode) View.VISIBLE else View.GONE
        deleteIcon.setOnClickListener { // Deleting just this condition row
            listener.onUserInteraction()
            listener.onConditionDeleted(item.conditionItemRefId, true)
        }
    }

    /**
     * Passes the record's paxosName to BaseUIUtil.setStatusText, which fills the external-position
     * text view.
     */
    private fun bindRecordName(extPositionText: TextView, item: ConditionCellItem) {
        val externalPositionLabel = Control.getInstance().getRecordByConid(item.uiOrderConditionParam.conditionCondIdEx).paxosName
        BaseUIUtil.setStatusText(extPositionText, externalPositionLabel)
    }

    /**
     * With no conid, the empty-company logo is shown and no request is made. Requests are keyed by
     * item.id.hashCode().
     */
    private fun bindCompanyLogo(logo: ImageView, item: ConditionCellItem, isRefresh: Boolean) {
        val conid = item.uiOrderConditionParam.conditionCondIdEx
        if (conid == null){
            logo.setImageResource(R.drawable.logo_empty_company)
            return
        }

        val contractDescriptor = ContractDescriptor(conid)

        // On refresh, a null bitmap leaves whatever image is already shown, which avoids a flash
        // back to the empty logo.
        if (isRefresh) {
            CompanyLogoLoader.getInstance().loadLogoForConid(contractDescriptor.conId(), LogoRequestTracker.Defaults.logoType, item.id.hashCode()) { bitmap ->
                if (bitmap != null) {
                    logo.setImageBitmap(bitmap)
                }
            }
        } else {
            // logoLoaded is true at the check below only if the loader ran the callback before
            // returning, such as when the bitmap is already at hand. Otherwise the empty logo is
            // shown first and replaced when the bitmap arrives.
            var logoLoaded = false

            CompanyLogoLoader.getInstance().loadLogoForConid(
                contractDescriptor.conId(),
                LogoRequestTracker.Defaults.logoType,
                item.id.hashCode()
            ) { bitmap ->
                if (bitmap != null) {
                    logoLoaded = true
                    logo.setImageBitmap(bitmap)
                }
            }

            if (!logoLoaded) {
                logo.setImageResource(R.drawable.logo_empty_company)
            }
        }
    }

    /**
     * The label text is built by LinkRouter from the record's key and the text
     * BaseUIUtil.getRecordText returns for it.
     */
    private fun bindRecordSummary(label: TextView, item: ConditionCellItem, context: Context) {
        val record = Control.getInstance().getRecordByConid(item.uiOrderConditionParam.conditionCondIdEx)
        label.text = LinkRouter.buildLiveText(LinkRouter.buildRecordKey(record), BaseUIUtil.getRecordText(context, record))
    }

    /**
     * Sets the listener, then the params. Edits reach the listener tagged with this row's ref id.
     */
    private fun bindInputCell(
        inputCell: OrderConditionsInputCell,
        item: ConditionCellItem
    ) {
        inputCell.setOnParamsChangedListener(object : OrderConditionsInputCell.ParamsListener {
            override fun onParamsChanged(params: OrderConditionsInputCell.InputCellParams) {
                listener.onInputCellChanged(item.conditionItemRefId, params)
            }
        })

        // A null value shows as an empty field; a null unit also becomes empty, via
        // getConditionUnitString.
        val initialValue = item.inputCellValueString ?: ""
        val unitString = getConditionUnitString(item)
        // The field turns red only when the item is in error and the type reports the input as not
        // filled. A null result from isInputCellFilled is not equal to false, so it shows no
        // error.
        val isError = item.isError && item.conditionType.isInputCellFilled(item.uiOrderConditionParam) == false
        val inputType = item.conditionType.inputCellInputType(item.uiOrderConditionParam)
        // The price rules of the condition's contract (loaded by the order rules market data manager).
        val orderRules = item.marketDataParam.conditionPriceRuleResult?.orderRulesResponse

        // The input type, filters and placeholder text all come from the condition type for this
        // row's current parameters.
        val inputCellParams = OrderConditionsInputCell.InputCellParams(initialValue, unitString, isError, inputType, orderRules, item.conditionType.getInputCellInputFilters(item.uiOrderConditionParam), item.conditionType.inputCellPlaceHolderText(item.uiOrderConditionParam))
        inputCell.params = inputCellParams
    }

    private fun bindSelector(
        selector: OrderConditionsSelector,
        item: ConditionCellItem
    ) {
        // turn off listener while binding params as changing the params while listening the listener may trigger the listener
        selector.setOnParamsChangedListener(null)
        // The selector's first flag is true only for the "<=" operator, so ">=" or null gives
        // false. The selector is enabled unless the order is being modified.
        val selectorParams =
            OrderConditionsSelector.SelectorParams(item.uiOrderConditionParam.valueOp == "<=", !item.isModifyMode)
        selector.params = selectorParams
        // The listener is attached only after the params are in place, then reports each change
        // with this row's ref id.
        selector.setOnParamsChangedListener {
            listener.onUserInteraction()
            listener.onSelectorChanged(item.conditionItemRefId, it)
        }
        selector.setOnClickListener {
            listener.onUserInteraction()
        }
    }

    /**
     * The condition type decides where the unit comes from: the market-data unit, the contract
     * record's currency, or the type's fixed unit. A null from any source gives "".
     */
    private fun getConditionUnitString(item: ConditionCellItem) : String {
        return when(item.conditionType.getConditionUnitStringSource()){
            ConditionUnitStringSource.MARKET_DATA -> item.marketDataParam.marketDataUnitString
            ConditionUnitStringSource.RECORD_CURRENCY -> Control.getInstance().getRecordByConid(item.uiOrderConditionParam.conditionCondIdEx).currency()
            ConditionUnitStringSource.NORMAL -> item.conditionType.inputCellUnitString()
        } ?: ""
    }

    /**
     * The item's type id is the view type; onCreateViewHolder must have a branch for each id used.
     */
    override fun getItemViewType(position: Int): Int {
        return getItem(position).itemType.id
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ConditionViewHolder {
        // An id with no branch falls back to HeaderHolder. Its bind then casts the item to
        // ConditionHeaderItem, so each new ConditionItemType needs its own branch here.
        return when {
            viewType ==  IConditionItem.ConditionItemType.HEADER.id -> HeaderHolder(parent)
            viewType ==  IConditionItem.ConditionItemType.GFIS_AD.id -> GfisAdHolder(parent)
            viewType ==  IConditionItem.ConditionItemType.MODIFICATION_DISCLAIMER.id -> DisclaimerHolder(parent)
            viewType ==  IConditionItem.ConditionItemType.ALLOW_EXT_HOURS.id -> AllowExtHoursHolder(parent)
            viewType ==  IConditionItem.ConditionItemType.INFO_BANNER.id -> InfoBannerHolder(parent)
            viewType ==  IConditionItem.ConditionItemType.AVAILABLE_CONDITION_ITEM.id -> AvailableConditionHolder(parent)
            viewType ==  IConditionItem.ConditionItemType.GROUP_VERTICAL_EDGE.id -> GroupEdgeHolder(parent)
            viewType ==  IConditionItem.ConditionItemType.AND_OR.id -> AndOrHolder(parent)
            viewType == IConditionItem.ConditionItemType.CONDITION_CELL_PRICE.id -> PriceCellHolder(parent)
            viewType == IConditionItem.ConditionItemType.CONDITION_CELL_TOOL_WITH_LABEL.id -> ToolWithLabelHolder(parent)
            viewType == IConditionItem.ConditionItemType.CONDITION_CELL_INSTRUMENT_TRADED.id -> InstrumentTradedHolder(parent)
            viewType == IConditionItem.ConditionItemType.CONDITION_CELL_USER_METRICS.id -> UserMetricsHolder(parent)
            viewType == IConditionItem.ConditionItemType.CONDITION_CELL_DATE_TIME.id -> DateTimeCellHolder(parent)
            viewType == IConditionItem.ConditionItemType.PLACEHOLDER.id -> PlaceholderHolder(parent)
            else -> HeaderHolder(parent)
        }
    }

    /**
     * Must be overridden as it is abstract. RecyclerView calls the payload overload below, which
     * does not delegate here.
     */
    override fun onBindViewHolder(holder: ConditionViewHolder, position: Int) {
        // All binding happens in the payload overload
    }

    /**
     * Only condition cells look at payloads, and only at the last one. For [MARKET_DATA] or [X,
     * MARKET_DATA] the cell just refreshes market data. For [] or [MARKET_DATA, X] it fully
     * rebinds. Other holders always fully rebind, and the ad and disclaimer holders match no
     * branch.
     */
    override fun onBindViewHolder(holder: ConditionViewHolder, position: Int, payloads: List<Any>) {
        val item = getItem(position)

        when (holder) {
            is HeaderHolder -> holder.bindItem(item as ConditionHeaderItem)
            is AllowExtHoursHolder -> holder.bindItem(item as AllowExtHoursItem)
            is InfoBannerHolder -> holder.bindItem(item as InfoBannerItem)
            is AvailableConditionHolder -> holder.bindItem(item as AvailableConditionItem)
            is GroupEdgeHolder -> holder.bindItem(item as GroupVerticalEdgeItem)
            is AndOrHolder -> holder.bindItem(item as AndOrItem)
            is PlaceholderHolder -> holder.bindItem(item as PlaceholderItem)
            is ConditionCellBindable ->
                if (payloads.lastOrNull() == ConditionCellChangePayloadType.MARKET_DATA) holder.refreshMarketData(item as ConditionCellItem) else holder.bindItem(item as ConditionCellItem)
        }
    }
}
