/*
 * Shows a swipeable set of order-field editors (order type, limit and stop price, amount or
 * quantity, time in force, market hours) as RecyclerView pages, in the fixed order of
 * enabledEditors. The adapter seeds the enabled set from the OrderFormView, and setEditorEnabled
 * later toggles single editors with matching insert or remove notifications. Each holder reads
 * current values from the OrderFormView when bound and reports user choices back through its
 * callbacks. Price and amount holders write typed values through an InputConnection taken from the
 * form's input field. They then post string payloads through m_editorAdapter.notifyItemChanged, so
 * only the affected parts are refreshed.
 */
package sab.gt.shared.activity.orders.orderentry

import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.ExtractedTextRequest
import android.view.inputmethod.InputConnection
import android.widget.TextView

import androidx.appcompat.view.ContextThemeWrapper
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.tabs.TabLayout

import control.AllowedFeatures

import res.DimenRes
import res.LayoutIds
import res.StringIds2
import res.ThemeIds
import res.ViewIds

import java.math.BigDecimal
import java.math.RoundingMode

import kotlin.math.abs

import app.compat.AndroidResources
import app.shared.activity.orders.OrderQuantityParamItem
import app.shared.activity.orders.OrderUtils
import sab.gt.shared.activity.orders.orderentry.Oe2EditorType.*
import app.shared.ui.SelectionAdapter
import app.shared.ui.component.PriceLadder
import app.shared.ui.component.PriceWheelController
import app.shared.ui.component.ScaledAxisFormatter
import app.shared.util.BaseUIUtil
import app.wheel.WheelEditorDialog

import dialog2.ItemSpacingDecoration
import dialog2.OrderFormView

import orders.OrderType
import orders.RoutingSpec
import portfolio.PositionUtils

import text.CoreUtils

import utils.MessageUtils
import utils.NumberUtils
import utils.inflate

import app.contract2.SecType

class OrderEditorAdapter(private val m_editorModifiedListener: OrderFormView,
                         private val m_dismissAction: () -> Unit): RecyclerView.Adapter<OrderEditorAdapter.EditorViewHolder>() {

    /**
     * LinkedHashMap keeps insertion order, so the order of these seven entries is the order the
     * editors appear in visibleEditors and so in the pager. Every entry starts disabled until the
     * init block or setEditorEnabled sets it.
     */
    private val enabledEditors = linkedMapOf(
        ORDER_TYPE to false,
        LIMIT_PRICE to false,
        STOP_PRICE to false,
        AMOUNT to false,
        QUANTITY to false,
        TIF to false,
        MARKET_HOURS to false)

    /**
     * Adapter positions map one-to-one onto this list. It is always rebuilt from enabledEditors
     * rather than edited in place, so it stays in map order.
     */
    val visibleEditors = mutableListOf<Oe2EditorType>()

    /**
     * Marks each type the form lists as enabled; listing a type twice has no extra effect. A type
     * that is not one of the seven keys would be appended at the end of the map, and
     * onCreateViewHolder would reject its view type.
     */
    init {
        val editorsList = m_editorModifiedListener.visibleEditors
        editorsList.forEach { editorType -> enabledEditors[editorType] = true }
        enabledEditors.forEach { (key, value) -> if (value) visibleEditors.add(key) }
    }

    /**
     * Returns early when the state is unchanged. A type missing from the map reads as null, which
     * never equals isEnabled, so it is added and treated as a change.
     */
    fun setEditorEnabled(isEnabled: Boolean, editorToEnable: Oe2EditorType) {
        val isCurrentlyEnabled = enabledEditors[editorToEnable]
        if (isEnabled == isCurrentlyEnabled) {
            return
        }
        enabledEditors[editorToEnable] = isEnabled

        // For a removal, the old position must be read before the list is cleared, because the
        // rebuilt list no longer contains the type. For an insertion, the 0 is a placeholder that
        // the loop below replaces with the new position.
        var indexChanged = if (isEnabled) 0 else visibleEditors.indexOf(editorToEnable)
        visibleEditors.clear()
        enabledEditors.forEach { (key, value) ->
            if (value) {
                // Only an enabled type can match here, so this only runs on insertion. Example:
                // visible [ORDER_TYPE, QUANTITY, TIF], enabling LIMIT_PRICE rebuilds [ORDER_TYPE,
                // LIMIT_PRICE, QUANTITY, TIF] and inserts at 1. Disabling QUANTITY from the first
                // list removes at 1.
                if (editorToEnable == key) indexChanged = visibleEditors.size
                visibleEditors.add(key)
            }
        }

        if (isEnabled) notifyItemInserted(indexChanged) else notifyItemRemoved(indexChanged)
    }

    /**
     * Base for every editor page. Each layout must contain editor_done_button, because it is
     * looked up without a null check. The back button is optional, and when present it is shown
     * only if AllowedFeatures.isImpactOnly() is true. Both buttons run the adapter's dismiss
     * action.
     */
    abstract class EditorViewHolder(view: View, dismissAction: () -> Unit,
                                    protected val m_editorModifiedListener: OrderFormView): RecyclerView.ViewHolder(view) {

        /**
         * Set by onCreateViewHolder right after construction. The price and amount holders use it
         * to post payload rebinds to themselves, so reading it earlier throws.
         */
        lateinit var m_editorAdapter: OrderEditorAdapter

        init {
            itemView.findViewById<View>(ViewIds.editor_done_button).setOnClickListener {
                dismissAction()
            }

            (view.findViewById<View>(ViewIds.back_button))?.apply {
                BaseUIUtil.setVisibleOrGone(this, AllowedFeatures.isImpactOnly())
                setOnClickListener {
                    dismissAction()
                }
            }
        }

        /**
         * A null payload list means a full bind. The two-argument onBindViewHolder passes none,
         * while the payload overload passes only non-empty lists.
         */
        fun bind(editorType: Oe2EditorType, payloads: MutableList<Any>? = null) {
            if (payloads == null) bindValue(editorType) else bindPayloads(editorType, payloads)
        }

        protected abstract fun bindValue(editorType: Oe2EditorType)
        /**
         * By default a partial rebind does nothing, so holders that do not override this ignore
         * every payload.
         */
        protected open fun bindPayloads(editorType: Oe2EditorType, payloads: MutableList<Any>) {
        }
    }

    /**
     * The view type is the enum ordinal, which onCreateViewHolder maps back to a holder class.
     * LIMIT_PRICE and STOP_PRICE get separate view types, so recycled price holders are pooled per
     * type.
     */
    override fun getItemViewType(position: Int): Int {
        return visibleEditors[position].ordinal
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EditorViewHolder {
        val holder = when {
            viewType == ORDER_TYPE.ordinal -> {
                OrderTypeViewHolder(parent, m_dismissAction, m_editorModifiedListener)
            }
            // Limit and stop share one holder class; bindValue picks the form field and title from
            // editorType.
            viewType == LIMIT_PRICE.ordinal || viewType == STOP_PRICE.ordinal -> {
                PriceViewHolder(parent, m_dismissAction, m_editorModifiedListener)
            }
            viewType == AMOUNT.ordinal || viewType == QUANTITY.ordinal -> {
                AmountViewHolder(parent, m_dismissAction, m_editorModifiedListener)
            }
            viewType == TIF.ordinal -> {
                TifViewHolder(parent, m_dismissAction, m_editorModifiedListener)
            }
            viewType == MARKET_HOURS.ordinal -> {
                MarketHoursViewHolder(parent, m_dismissAction, m_editorModifiedListener)
            }
            else -> {
                throw IllegalArgumentException("ViewType($viewType) is not supported.")
            }
        }
        // Must happen before the first bind, because holders reach their adapter through this
        // lateinit field.
        holder.m_editorAdapter = this
        return holder
    }

    override fun getItemCount(): Int {
        return visibleEditors.size
    }

    override fun onBindViewHolder(holder: EditorViewHolder, position: Int) {
        holder.bind(visibleEditors[position])
    }

    override fun onBindViewHolder(holder: EditorViewHolder, position: Int, payloads: MutableList<Any>) {
        // An empty payload list falls back to the base implementation, which calls the
        // two-argument overload and so does a full bind.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads)
        } else {
            holder.bind(visibleEditors[position], payloads)
        }
    }

    class OrderTypeViewHolder(parent: ViewGroup, dismissAction: () -> Unit,
                              editorModifiedListener: OrderFormView):
            EditorViewHolder(parent.inflate(LayoutIds.oe2_order_type_editor), dismissAction, editorModifiedListener) {
        /**
         * The order-type list is filled once, from the form's options at construction time.
         * Options that change later are not picked up by this holder.
         */
        private val orderTypeList = OrderTypeAdapter(m_editorModifiedListener.side, m_editorModifiedListener.contractDescription)
        private val selectionListener: SelectionAdapter.OnSelectionListener

        init {
            orderTypeList.items.addAll(Oe2OrderType.fromTokens(m_editorModifiedListener.orderTypeOptions as List<OrderType>?))
            // Converts the tapped row back to a form token. Only the first selected position is
            // used.
            selectionListener = SelectionAdapter.OnSelectionListener { _, position, _ ->
                val newOrderType = orderTypeList.items[position[0]] as Oe2OrderType
                m_editorModifiedListener.onOrderTypeSelected(Oe2OrderType.toToken(newOrderType))
            }
            (itemView.findViewById<RecyclerView>(ViewIds.pro_order_type_list)).apply {
                adapter = orderTypeList
                addItemDecoration(ItemSpacingDecoration())
            }
        }

        override fun bindValue(editorType: Oe2EditorType) {
            // The listener is detached while the form's current value is applied, so this
            // programmatic selection is not reported back to the form as a user choice. It is
            // reattached at the end. When fromToken yields null, the list's selection is left as
            // it was.
            orderTypeList.setSelectionListener(null)
            val orderType = Oe2OrderType.fromToken(m_editorModifiedListener.selectedOrderType)
            if (orderType != null) {
                orderTypeList.setSelectedPositions(orderTypeList.items.indexOf(orderType))
            }
            orderTypeList.setSelectionListener(selectionListener)
        }
    }


    /**
     * Reuses the time-in-force layout and its list id, and sets its own title. The options are
     * read once, when the holder is created.
     */
    class MarketHoursViewHolder(parent: ViewGroup, dismissAction: () -> Unit,
                              editorModifiedListener: OrderFormView):
            EditorViewHolder(parent.inflate(LayoutIds.oe2_time_in_force_editor), dismissAction, editorModifiedListener) {
        private val recyclerView = itemView.findViewById<RecyclerView>(ViewIds.lv_time_in_force)
        private val recyclerHeight = AndroidResources.getDimensionPixels(DimenRes.oe2_editor_list_height)
        private val marketHoursList = MarketHoursAdapter().apply {
            items.addAll(MarketHoursType.fromMarketHoursList(m_editorModifiedListener.marketHoursOptions as List<MarketHours>?))
        }
        private val selectionListener: SelectionAdapter.OnSelectionListener

        init {
            selectionListener = SelectionAdapter.OnSelectionListener { _, position, _ ->
                val newMarketHours = marketHoursList.items[position[0]] as MarketHoursType
                m_editorModifiedListener.onMarketHoursSelected(MarketHoursType.toMarketHours(newMarketHours))
            }
            itemView.findViewById<TextView>(ViewIds.tv_title).setText(StringIds2.oe2_market_hours_title)
            recyclerView.adapter = marketHoursList
            recyclerView.addItemDecoration(ItemSpacingDecoration())
        }

        override fun bindValue(editorType: Oe2EditorType) {
            marketHoursList.setSelectionListener(null)
            val mh = MarketHoursType.fromMarketHours(m_editorModifiedListener.selectedMarketHours)
            if (mh != null) {
                // Matches rows by marketHoursId rather than by object equality, so a freshly
                // converted MarketHoursType still finds its row.
                marketHoursList.setSelectedPositions(
                    marketHoursList.items.indexOfFirst { (it as MarketHoursType).marketHoursId == mh.marketHoursId }
                )
            }
            marketHoursList.setSelectionListener(selectionListener)
            // The list height is forced to the oe2_editor_list_height dimension on every bind,
            // whatever the layout declares.
            recyclerView.layoutParams.height = recyclerHeight
        }
    }

    class TifViewHolder(parent: ViewGroup, dismissAction: () -> Unit,
                                editorModifiedListener: OrderFormView):
            EditorViewHolder(parent.inflate(LayoutIds.oe2_time_in_force_editor), dismissAction, editorModifiedListener) {
        private val recyclerView = itemView.findViewById<RecyclerView>(ViewIds.lv_time_in_force)
        private val recyclerHeight = AndroidResources.getDimensionPixels(DimenRes.oe2_editor_list_height)
        /**
         * Built with the form's order rules, and filled once from the form's TIF options when the
         * holder is created.
         */
        private val tifList = TifAdapter(editorModifiedListener.orderRules).apply {
            items.addAll(Oe2TifType.fromRequests(m_editorModifiedListener.tifOptions as List<RoutingSpec>?))
        }
        private val selectionListener: SelectionAdapter.OnSelectionListener

        init {
            selectionListener = SelectionAdapter.OnSelectionListener { _, position, _ ->
                val newTif = tifList.items[position[0]] as Oe2TifType
                m_editorModifiedListener.onTifSelected(Oe2TifType.toTifRequest(newTif))
            }
            itemView.findViewById<TextView>(ViewIds.tv_title).setText(StringIds2.oe2_tif_title)
            recyclerView.adapter = tifList
            recyclerView.addItemDecoration(ItemSpacingDecoration())
        }

        override fun bindValue(editorType: Oe2EditorType) {
            tifList.setSelectionListener(null)
            val tif = Oe2TifType.fromRequest(m_editorModifiedListener.selectedTif)
            if (tif != null) {
                // Rows are matched on their tif field, not on the whole Oe2TifType object.
                tifList.setSelectedPositions(
                        tifList.items.indexOfFirst { (it as Oe2TifType).tif == tif.tif }
                )
            }
            tifList.setSelectionListener(selectionListener)
            recyclerView.layoutParams.height = recyclerHeight
        }
    }

    /**
     * Price editor: a price ladder plus an on-screen keyboard that both write into the form's
     * limit or stop input through one InputConnection.
     */
    class PriceViewHolder(parent: ViewGroup, dismissAction: () -> Unit, editorModifiedListener: OrderFormView):
            EditorViewHolder(parent.inflate(LayoutIds.oe2_price_editor), dismissAction, editorModifiedListener) {
        internal var inputConnection: InputConnection? = null
        private val valueText = itemView.findViewById<TextView>(ViewIds.tv_title)

        override fun bindValue(editorType: Oe2EditorType) {
            updateValue(editorType, m_editorModifiedListener)

            // A fresh InputConnection is created on every full bind from whichever form field
            // editorType selects. The keyboard and the ladder callback both use it.
            inputConnection = (if (editorType == LIMIT_PRICE) m_editorModifiedListener.limitPriceInput
                                    else m_editorModifiedListener.stopPriceInput).onCreateInputConnection(EditorInfo())
            itemView.findViewById<Oe2KeyboardView>(ViewIds.Oe2KeyboardView).apply {
                this.inputConnection = this@PriceViewHolder.inputConnection
                // When fractional prices are not allowed, the keyboard is switched to
                // signed-number input only.
                if (!m_editorModifiedListener.orderRules.priceRuleSet.isFractionAllowed) {
                    setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED)
                }
            }
            valueText.setText(if (editorType == LIMIT_PRICE) StringIds2.oe2_limit_price_title else StringIds2.oe2_stop_price_title)
        }

        /**
         * Only the ladder's own confirmation payload is handled; it rebuilds the ladder around the
         * price just committed.
         */
        override fun bindPayloads(editorType: Oe2EditorType, payloads: MutableList<Any>) {
            if (payloads.contains("SPINNER_SELECTION_CHANGED")) {
                updateValue(editorType, m_editorModifiedListener)
            }
        }

        /**
         * Called from both full binds and payload rebinds. Each call builds a new ladder adapter
         * on grid_order_prices and a new callback, so the ladder always reflects the form's
         * current price.
         */
        private fun updateValue(editorType: Oe2EditorType, editorModifiedListener: OrderFormView) {
            val orderRules = editorModifiedListener.orderRules
            val price = if (editorType == LIMIT_PRICE) editorModifiedListener.limitPrice
            else editorModifiedListener.stopPrice
            val roundedPriceValue = OrderUtils.toRoundedPrice(price, orderRules)
            val roundedPrice = orderRules.priceRuleSet.createPrice(roundedPriceValue)
            val wheelSpinner = itemView.findViewById<ViewGroup>(ViewIds.grid_order_prices).let {
                PriceLadderAdapter(roundedPrice, editorModifiedListener, this, orderRules, it, roundedPrice.value)
            }

            wheelSpinner.setCallback(object: WheelEditorDialog.WheelEditorCallback {
                override fun onConfirm() {
                    inputConnection?.let { ic ->
                        val priceString = wheelSpinner.formatValue(wheelSpinner.getValue() as Double)
                        // Deleting the text length both before and after the cursor clears the
                        // whole field wherever the cursor sits. Committing with position 1 then
                        // leaves the cursor after the new price.
                        ic.getExtractedText(ExtractedTextRequest(), 0).also { extractedText ->
                            ic.deleteSurroundingText(extractedText.text.length, extractedText.text.length)
                            ic.commitText(CoreUtils.notNull(priceString).trim(), 1)
                        }
                        // This payload comes back through onBindViewHolder to bindPayloads, which
                        // runs updateValue again with the committed price.
                        m_editorAdapter.notifyItemChanged(this@PriceViewHolder.adapterPosition, "SPINNER_SELECTION_CHANGED")
                    }
                }

                override fun onCancel() {
                    //no-op here
                }
            })

            // When rounding leaves the price unchanged, the first argument is 1.0; for example, a
            // price of 10.0 rounded to 10.0 gives 1.0.
            wheelSpinner.bindModel(
                    PriceLadder(price / roundedPriceValue, 1.0).apply { setDecimalPlaces(6) }
            )
            wheelSpinner.refresh()
        }
    }

    /**
     * Amount or quantity editor. It has two mode tabs, a quantity wheel, and 25/50/75/100 percent
     * buttons, all writing into the form's amount or quantity input through the same
     * InputConnection.
     */
    class AmountViewHolder(parent: ViewGroup, dismissAction: () -> Unit,
                           editorModifiedListener: OrderFormView):
            EditorViewHolder(parent.inflate(LayoutIds.oe2_amount_editor), dismissAction, editorModifiedListener) {
        internal var inputConnection: InputConnection? = null
        private var percentSlider: PriceWheelController? = null

        private val amountLabel = itemView.findViewById<TextView>(ViewIds.oe2_amount)
        private val tabLayout = itemView.findViewById<TabLayout>(ViewIds.oe2_amount_tabs)
        /**
         * The layout must define at least two tabs, since both lookups are forced non-null.
         */
        internal val secondTab = tabLayout.getTabAt(1)!!
        internal val firstTab = tabLayout.getTabAt(0)!!
        private val tabListener = object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {}

            // The first tab turns amount mode off and the second turns it on. Either change then
            // rebuilds the slider and the percent controls, because both depend on that mode.
            override fun onTabSelected(tab: TabLayout.Tab) {
                if (tab == firstTab) {
                    m_editorModifiedListener.setAmountMode(false)
                    refreshViews()
                } else if (tab == secondTab) {
                    m_editorModifiedListener.setAmountMode(true)
                    refreshViews()
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
        }

        private val percent25Button: TextView
        private val percent50Button: TextView
        private val percent75Button: TextView
        private val percent100Button: TextView

        private val detailText: TextView
        private val unitText: TextView
        private val divider: View

        init {
            // On the sell side only the slider stub is inflated with the sell theme, so the slider
            // alone takes the sell styling. The stub's inflater must be set before inflate(), and
            // inflate() runs once because this is the constructor.
            val inflater = if (m_editorModifiedListener.side.isSell) {
                LayoutInflater.from(ContextThemeWrapper(parent.context, ThemeIds.oe2_sell_theme))
            } else {
                LayoutInflater.from(parent.context)
            }
            val sliderStub = itemView.findViewById<ViewStub>(ViewIds.oe2_order_slider_stub)
            sliderStub.layoutInflater = inflater
            sliderStub.inflate()

            percent25Button = itemView.findViewById(ViewIds.oe2_slider_25)
            percent50Button = itemView.findViewById(ViewIds.oe2_slider_50)
            percent75Button = itemView.findViewById(ViewIds.oe2_slider_75)
            percent100Button = itemView.findViewById(ViewIds.oe2_slider_100)

            detailText = itemView.findViewById<TextView>(ViewIds.oe2_slider_text)
            unitText = itemView.findViewById<TextView>(ViewIds.oe2_slider_unit)
            divider = itemView.findViewById(ViewIds.vertical_divider)

            // Each button commits its own fraction of the base quantity; see percentClickListener.
            percent25Button.setOnClickListener(percentClickListener(0.25))
            percent50Button.setOnClickListener(percentClickListener(0.5))
            percent75Button.setOnClickListener(percentClickListener(0.75))
            percent100Button.setOnClickListener(percentClickListener(1.0))
        }

        override fun bindValue(editorType: Oe2EditorType) {
            // Picks the form's quantity input for QUANTITY and its amount input otherwise, then
            // hands the new connection to the keyboard.
            inputConnection = (if (editorType == QUANTITY) m_editorModifiedListener.quantityInput
                                    else m_editorModifiedListener.amountInput).onCreateInputConnection(EditorInfo())
            itemView.findViewById<Oe2KeyboardView>(ViewIds.Oe2KeyboardView).apply {
                this.inputConnection = this@AmountViewHolder.inputConnection
            }

            // The listener is removed while the tab is chosen from isBusy, so selecting a tab in
            // code does not call setAmountMode or refreshViews. The second tab is selected when
            // isBusy is true.
            tabLayout.removeOnTabSelectedListener(tabListener)
            tabLayout.selectTab(
                if (m_editorModifiedListener.isBusy) {
                    secondTab
                } else {
                    firstTab
                }
            )
            tabLayout.addOnTabSelectedListener(tabListener)

            secondTab.text = m_editorModifiedListener.orderRules.optAccounts
            // When tabs are hidden, the tab that is not selected is gone. If not busy the second
            // tab goes, and if busy the first tab goes.
            if (m_editorModifiedListener.isTabHidden()) {
                (if (!m_editorModifiedListener.isBusy) secondTab else firstTab).view.visibility = View.GONE
            }

            tabLayout.visibility = if (m_editorModifiedListener.isTabsVisible()) View.VISIBLE else View.GONE

            updateAmountText(m_editorModifiedListener)
            updateSlider()

            updateVisibility()
        }


        /**
         * Payloads are checked separately because one rebind can carry several.
         * PERCENT_INPUT_CHANGED refreshes both the amount text and the percent controls.
         * ESTIMATED_AMOUNT_CHANGE refreshes only the text.
         */
        override fun bindPayloads(editorType: Oe2EditorType, payloads: MutableList<Any>) {
            if (payloads.contains("SPINNER_SELECTION_CHANGED")) {
                updateSlider()
            }

            if (payloads.contains("ESTIMATED_AMOUNT_CHANGE") ||
                    payloads.contains("PERCENT_INPUT_CHANGED")) {
                updateAmountText(m_editorModifiedListener)
            }

            if (payloads.contains("PERCENT_INPUT_CHANGED")) {
                updateVisibility()
            }
        }

        /**
         * Used by the tab listener after the amount mode changes.
         */
        internal fun refreshViews() {
            updateSlider()
            updateVisibility()
        }

        /**
         * The detail and unit texts are refreshed only while the percent controls are shown. When
         * hidden, they keep their old text but are set to gone along with the buttons.
         */
        private fun updateVisibility() {
            val isButtonVisible = shouldShowPercent()
            if (isButtonVisible) {
                if (m_editorModifiedListener.isBusy) {
                    // The most the percent buttons can apply: the position they take 100% of.
                    val maxValue = m_editorModifiedListener.record().quantityText()
                    detailText.text = if (maxValue == null) {
                        m_editorModifiedListener.contractLabel()
                    } else {
                        "${m_editorModifiedListener.contractLabel()} $maxValue"
                    }
                    unitText.setText(StringIds2.oe2_record_unit)
                } else {
                    // Outside busy mode the detail line reads the form's amount text followed by
                    // its contract description.
                    detailText.text = "${m_editorModifiedListener.amountText()} ${m_editorModifiedListener.contractDescription}"
                    unitText.setText(StringIds2.oe2_quantity_unit)
                }
            }

            percent25Button.visibility = if (isButtonVisible) View.VISIBLE else View.GONE
            percent50Button.visibility = if (isButtonVisible) View.VISIBLE else View.GONE
            percent75Button.visibility = if (isButtonVisible) View.VISIBLE else View.GONE
            percent100Button.visibility = if (isButtonVisible) View.VISIBLE else View.GONE

            detailText.visibility = if (isButtonVisible) View.VISIBLE else View.GONE
            unitText.visibility = if (isButtonVisible) View.VISIBLE else View.GONE
        }

        private fun updateAmountText(editorModifiedListener: OrderFormView) {
            val amountString = editorModifiedListener.quantityLabel
            // The amount label and its divider are hidden when there is no quantity label, and
            // also whenever the percent controls are showing.
            val shouldHideAmount = amountString.isNullOrEmpty() || shouldShowPercent()
            amountLabel.apply {
                visibility = if (shouldHideAmount) View.GONE else View.VISIBLE
            }
            divider.visibility = if (shouldHideAmount) View.GONE else View.VISIBLE
            val isCrypto = SecType.isCrypto(editorModifiedListener.secType)
            val staticTextId: Int
            val contDescriptionId: Int
            // The string pair depends on isBusy and on whether the security type is crypto. For
            // crypto the same resource is used for both the visible text and the content
            // description.
            if (editorModifiedListener.isBusy) {
                staticTextId = if (!isCrypto) StringIds2.unit_lightsabers else StringIds2.unit_sol
                contDescriptionId = if (!isCrypto) StringIds2.cd_unit_lightsabers else StringIds2.unit_sol
            } else {
                staticTextId = if (!isCrypto) StringIds2.share_count else StringIds2.crypto_units_label
                contDescriptionId = if (!isCrypto) StringIds2.cd_share_count else StringIds2.crypto_units_label
            }
            amountLabel.text = AndroidResources.getFormattedString(staticTextId, amountString)
            amountLabel.contentDescription = AndroidResources.getFormattedString(contDescriptionId, amountString)
        }

        private fun updateSlider() {
            // The quantity wheel is built only when the order rules do not call for many decimals.
            // Otherwise no wheel is built and percentSlider keeps whatever it held before.
            if (!OrderQuantityParamItem.hasManyDecimals(m_editorModifiedListener.orderRules)) {
                val wheelSpinner: PriceWheelController = itemView.findViewById<ViewGroup>(ViewIds.grid_order_prices).let {
                    PlainRowFactory(it)
                }
                percentSlider = wheelSpinner

                // On confirm the field is cleared and replaced with the wheel value formatted by
                // OrderUtils.formatWholeOrDecimal. The payload posted afterwards brings control
                // back here through bindPayloads, so the wheel is rebuilt around the new quantity.
                wheelSpinner.setCallback(object: WheelEditorDialog.WheelEditorCallback {
                    override fun onConfirm() {
                        inputConnection?.let { ic ->
                            val priceString = OrderUtils.formatWholeOrDecimal(wheelSpinner.getValue() as Double)
                            ic.getExtractedText(ExtractedTextRequest(), 0).also { extractedText ->
                                ic.deleteSurroundingText(extractedText.text.length, extractedText.text.length)
                                ic.commitText(priceString, 1)
                            }
                            m_editorAdapter.notifyItemChanged(this@AmountViewHolder.adapterPosition, "SPINNER_SELECTION_CHANGED")
                        }
                    }

                    override fun onCancel() {
                        //no-op here
                    }
                })

                wheelSpinner.bindModel(
                    m_editorModifiedListener.stepper.apply {
                        lastPrice = m_editorModifiedListener.quantity
                    }.setDecimalPlaces(6)
                )
                wheelSpinner.refresh()
            }
        }

        private fun percentClickListener(percent: Double): View.OnClickListener {
            return View.OnClickListener {
                // The base is the record's quantity text in busy mode and the form's amount text
                // otherwise. If parsing yields null or there is no InputConnection, the click does
                // nothing.
                val quantityText = CoreUtils.notNull(if (m_editorModifiedListener.isBusy) {
                    m_editorModifiedListener.record().quantityText()
                } else {
                    m_editorModifiedListener.amountText()
                })
                val value = NumberUtils.parseNumber(quantityText)
                if (inputConnection != null && value != null) {
                    inputConnection!!.getExtractedText(ExtractedTextRequest(), 0).also { extractedText ->
                        inputConnection!!.deleteSurroundingText(extractedText.text.length, extractedText.text.length)
                        // The sign of the base is dropped. Example: a base of -300 at 0.25 gives
                        // 75.0.
                        var result = abs(value.toDouble()) * (percent)
                        val multiple = m_editorModifiedListener.orderRules.requiredMultiple
                        val decimals = m_editorModifiedListener.orderRules.priceDecimals
                        // Snap to the required multiple, otherwise round to the allowed decimals
                        if (multiple != null) {
                            // Rounds up when the remainder is at least half the multiple. Example:
                            // multiple 10 and result 7.5 give 7.5 % 10 = 7.5, which is at least 5,
                            // so ceil is true.
                            val ceil = result % multiple >= multiple / 2
                            val calculatedResult = OrderUtils.roundToMultiple(result, multiple.toDouble(), ceil)
                            result = if (calculatedResult == result) result else {
                                if (ceil) ScaledAxisFormatter.getClampedSum(calculatedResult, multiple.toDouble(), false, true) else
                                    ScaledAxisFormatter.getClampedDifference(calculatedResult, multiple.toDouble(), false, true)
                            }
                            // If snapping lands on zero, one whole multiple is committed instead.
                            if (result == 0.0) result = multiple.toDouble()
                        } else if (!MessageUtils.isNullOrZero(decimals) ) {
                            // HALF_DOWN sends exact halves down. Example: a base of 7 at 0.25
                            // gives 1.75, which becomes 1.7 at one decimal.
                            result = BigDecimal.valueOf(result).setScale( decimals!!, RoundingMode.HALF_DOWN).toDouble()
                        }
                        // For non-fractional quantities toInt() truncates. Example: a base of 5 at
                        // 0.25 gives 1.25, which is committed as "1".
                        inputConnection!!.commitText(if (m_editorModifiedListener.isFractionalQuantity) result.toString() else "${result.toInt()}", 1)
                    }
                }
            }
        }

        /**
         * True when the side is sell and PositionUtils.isPositive accepts the amount text, or the
         * side is buy and isNegative accepts it. It is never true for crypto security types.
         */
        private fun shouldShowPercent(): Boolean {
            val quantity = m_editorModifiedListener.amountText()
            val side = m_editorModifiedListener.side
            val shouldDisplay = (side.isSell && PositionUtils.isPositive(quantity)) || (side.isBuy && PositionUtils.isNegative(quantity))
            return  shouldDisplay && !SecType.isCrypto(m_editorModifiedListener.secType)
        }
    }
}
