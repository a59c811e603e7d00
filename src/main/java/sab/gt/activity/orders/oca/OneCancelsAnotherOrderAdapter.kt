/*
 * Feeds a RecyclerView that builds a one-cancels-another group: one row per order, then an
 * add-order row, then a group-settings row when there are at least two orders or a help footer
 * otherwise, then a fixed bottom row. The adapter keeps its own copy of the order list, which
 * updateOrders replaces wholesale and notifyOrderChanged refreshes per contract. Every user action
 * from the rows goes out through OcaActionListener. The settings row reads and writes the group
 * type held by the OcaManager singleton and then tells the listener. Order rows look up their
 * market record from Control by the order's conidExchange each time they bind.
 */
package sab.gt.activity.orders.oca

import android.graphics.Typeface
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.switchmaterial.SwitchMaterial
import app.compat.AndroidResources
import app.contract2.ContractDescriptor
import control.AllowedFeatures
import control.Control
import control.SecurityEventType
import app.orders.oca.OcaManager
import app.orders.oca.OcaOrder
import trading.activity.orders.AttachedOrderType
import trading.activity.orders.OrderUiHelper
import sab.gt.app.R
import sab.gt.shared.logos.CompanyLogoLoader
import app.shared.ui.component.LinkTextView
import app.shared.util.BaseUIUtil
import app.shared.util.LinksUtils
import text.CoreUtils
import utils.TextSpanUtils
import utils.inflate

/**
 * Positions 0 until orders.size are order rows, and the three trailing positions are the fixed
 * rows described in getItemViewType.
 */
class OneCancelsAnotherOrderAdapter(private val listener: OcaActionListener) :
    RecyclerView.Adapter<OneCancelsAnotherOrderAdapter.BaseOrderViewHolder>() {

    /**
     * Owned by the adapter; it is filled only by updateOrders, so the caller's list can change
     * without affecting the rows on screen.
     */
    private val orders = ArrayList<OcaOrder>()

    /**
     * Only order rows and the add row are bound here; the settings, footer and bottom rows set
     * themselves up once in their init blocks and ignore rebinding.
     */
    override fun onBindViewHolder(holder: BaseOrderViewHolder, position: Int) {
        if (position < orders.size) {
            val vh = holder as OrderViewHolder
            vh.bind(orders[position])
        } else if (getItemViewType(position) == ITEM_TYPE_ADD) {
            val vh = holder as AddOrderViewHolder
            // at most 5 child orders can be added
            vh.setContainerVisible(orders.size < 5)
        }
    }

    /**
     * Unknown view types fall back to an order row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseOrderViewHolder {
        return when (viewType) {
            ITEM_TYPE_ORDER -> OrderViewHolder(parent, listener)
            ITEM_TYPE_ADD -> AddOrderViewHolder(parent, listener)
            ITEM_TYPE_ADVANCED_SETTINGS -> AdvancedSettingsViewHolder(parent, listener)
            ITEM_TYPE_FOOTER -> FooterViewHolder(parent)
            ITEM_TYPE_BOTTOM_GFIS_ROW -> GfisRowViewHolder(parent)
            else -> OrderViewHolder(parent, listener)
        }
    }

    // orders followed by the add row, the settings or footer row and the bottom row
    override fun getItemCount(): Int = orders.size + 3

    /**
     * Worked example with 2 orders: positions 0 and 1 are orders, 2 is add, 3 is advanced settings
     * (size > 1) and 4 is the bottom row. With 1 order, position 2 becomes the footer. With 0
     * orders: 0 is add, 1 is footer and 2 is the bottom row.
     */
    override fun getItemViewType(position: Int): Int {
        val size = orders.size
        return when (position) {
            size -> ITEM_TYPE_ADD
            size + 1 -> if (size > 1) ITEM_TYPE_ADVANCED_SETTINGS else ITEM_TYPE_FOOTER
            size + 2 -> ITEM_TYPE_BOTTOM_GFIS_ROW
            else -> ITEM_TYPE_ORDER
        }
    }

    /**
     * Forces a full rebind, because the trailing rows shift position and switch type when the
     * count changes.
     */
    fun updateOrders(updatedOrders: List<OcaOrder>) {
        orders.clear()
        orders.addAll(updatedOrders)
        notifyDataSetChanged()
    }

    /**
     * Every order whose contract matches is refreshed, so duplicates of one contract are all
     * redrawn; if no order matches, nothing happens.
     */
    fun notifyOrderChanged(conidEx: String) {
        for (i in 0 until orders.size) {
            if (CoreUtils.stringsEqual(orders[i].price.conidExchange(), conidEx)) {
                notifyItemChanged(i)
            }
        }
    }

    interface OcaActionListener {
        fun editOcaChildOrder(ocaOrder: OcaOrder)
        fun discardOcaChildOrder(ocaOrder: OcaOrder)
        fun openOcaChildOrderScreen(side: Char)
        fun openFyiDialog(titleRes: Int, descRes: Int)
        fun onGroupTypeUpdated()
    }

    /**
     * Shows one OcaOrder: contract logo and name, optional market-data line, client id coloured by
     * side, attached profit-taker and stop-loss labels, and edit and delete actions for child
     * orders only.
     */
    class OrderViewHolder(parent: ViewGroup, private val listener: OcaActionListener) :
        BaseOrderViewHolder(parent, R.layout.oca_order_item) {

        private val logo: ImageView = itemView.findViewById(R.id.ivLogo)
        private val edit: ImageView = itemView.findViewById(R.id.ivEdit)
        private val delete: ImageView = itemView.findViewById(R.id.ivDelete)
        private val label: TextView = itemView.findViewById(R.id.tvLabel)
        private val labelSecondary: TextView = itemView.findViewById(R.id.tvLabelSecondary)
        private val labelTertiary: TextView = itemView.findViewById(R.id.tvLabelTertiary)
        private val priceDesc: TextView = itemView.findViewById(R.id.tvPriceDesc)
        private val profitTaker: TextView = itemView.findViewById(R.id.tvProfitTaker)
        private val profitTakerPriceDesc: TextView = itemView.findViewById(R.id.tvPtPriceDesc)
        private val stopLoss: TextView = itemView.findViewById(R.id.tvStopLoss)
        private val stopLossPriceDesc: TextView = itemView.findViewById(R.id.tvSlPriceDesc)
        private val connector: View = itemView.findViewById(R.id.connector)


        /**
         * Requires Control to hold a record for the order's conidExchange: the record is
         * force-unwrapped, so a missing record throws while the row binds.
         */
        fun bind(ocaOrder: OcaOrder) {
            val conidEx: String = ocaOrder.price.conidExchange()
            val record = Control.getInstance().getRecord(conidEx)
            val context = itemView.context

            loadLogo(logo, conidEx)
            label.text = TextSpanUtils.appendSubtitle(
                TextSpanUtils.buildRecordKey(record!!),
                BaseUIUtil.getRecordText(context, record))

            // The secondary line appears only when the feature flag is on; its text is set either
            // way.
            labelSecondary.visibility =
                if (AllowedFeatures.isOneCancelsAllMktDataEnabled()) View.VISIBLE else View.GONE
            labelSecondary.text = TextSpanUtils.buildRecordText(record, context!!)

            labelTertiary.text = TextSpanUtils.buildColoredText(
                itemView.context,
                ocaOrder.clientOrderId,
                SecurityEventType.fromCode(ocaOrder.orderParams.side))

            // The row is shown only when brokerOrderId has content (CoreUtils.isNotBlank is true for
            // text), and its text is set to that value.
            priceDesc.visibility = if (CoreUtils.isNotBlank(ocaOrder.brokerOrderId)) View.VISIBLE else View.GONE
            priceDesc.text = ocaOrder.brokerOrderId

            OrderUiHelper.setAttachedOrderLabel(
                profitTaker,
                ocaOrder.sourceTag,
                // The attached-order label takes the parent order (its side colours the text).
                ocaOrder.orderParams,
                AttachedOrderType.PROFIT_TAKER)
            OrderUiHelper.setBulletText(profitTakerPriceDesc, ocaOrder.symbolCode)

            OrderUiHelper.setAttachedOrderLabel(
                stopLoss,
                ocaOrder.accountCode,
                ocaOrder.orderParams,
                AttachedOrderType.STOP_LOSS)
            OrderUiHelper.setBulletText(stopLossPriceDesc, ocaOrder.routeCode)

            // Edit, delete and the connector line are shown only for child orders; the parent
            // order cannot be edited or discarded from this list.
            edit.visibility = if (ocaOrder.isParent) View.GONE else View.VISIBLE
            // Listeners are reassigned on every bind, so a recycled row always reports the order
            // it currently shows.
            edit.setOnClickListener { listener.editOcaChildOrder(ocaOrder) }

            delete.visibility = if (ocaOrder.isParent) View.GONE else View.VISIBLE
            delete.setOnClickListener { listener.discardOcaChildOrder(ocaOrder) }

            connector.visibility = if (ocaOrder.isParent) View.GONE else View.VISIBLE
        }

        /**
         * The loader callback may set viewSet. If it delivers a bitmap before loadLogoForConid
         * returns, the placeholder is skipped. Otherwise the empty-company drawable is shown, and
         * a later callback with a bitmap replaces it.
         */
        private fun loadLogo(view: ImageView, descriptor: String) {
            var viewSet = false
            val conidEx = ContractDescriptor(descriptor)

            // The descriptor's hash is passed as the third argument, so each contract string
            // yields a stable number.
            CompanyLogoLoader.getInstance().loadLogoForConid(
                conidEx.conId,
                CompanyLogoLoader.CompanyLogoType.MARK_SMALL,
                descriptor.hashCode()
            ) { logo ->
                logo?.let {
                    viewSet = true
                    view.setImageBitmap(it)
                }
            }

            if (!viewSet) {
                view.setImageResource(R.drawable.logo_empty_company)
            }
        }
    }

    /**
     * Shows Buy and Sell buttons that ask the listener to open the child-order screen for that
     * side. onBindViewHolder hides the content once five orders exist.
     */
    class AddOrderViewHolder(parent: ViewGroup, listener: OcaActionListener) :
        BaseOrderViewHolder(parent, R.layout.oca_add_order_item) {

        private val container: ViewGroup = itemView.findViewById(R.id.content)
        private val placeholderText: TextView = itemView.findViewById(R.id.tvPlaceholder)
        private val buttonBuy: TextView = itemView.findViewById(R.id.tvBuy)
        private val buttonSell: TextView = itemView.findViewById(R.id.tvSell)
        /**
         * Width reserved for the non-text parts of the row, three times the nav_m dimension.
         */
        private val buttonsWidth: Int = AndroidResources.getDimensionPixels(R.dimen.nav_m) * 3

        init {
            buttonBuy.setOnClickListener { onBuyClick(listener, it) }
            buttonSell.setOnClickListener { onSellClick(listener, it) }

            val buyText = AndroidResources.getString(R.string.ADD_BUY_ORDER)
            val sellText = AndroidResources.getString(R.string.ADD_SELL_ORDER)
            // The placeholder gets whichever localized label is longer (Sell on a tie), so its
            // measured width fits either text.
            placeholderText.text = if (buyText.length > sellText.length) buyText else sellText

            // The row width is known only after layout, so the text widths are recomputed on every
            // global layout pass.
            itemView.viewTreeObserver.addOnGlobalLayoutListener { updateMaxWidths() }
        }

        private fun onBuyClick(listener: OcaActionListener, v: View) {
            listener.openOcaChildOrderScreen('B')
        }

        private fun onSellClick(listener: OcaActionListener, v: View) {
            listener.openOcaChildOrderScreen('S')
        }

        private fun updateMaxWidths() {
            // Example: a row 1000 px wide with nav_m at 48 px reserves 144 px, leaving (1000 −
            // 144) / 2 = 428 px for each text view.
            val maxWidth = (itemView.width - buttonsWidth) / 2
            placeholderText.maxWidth = maxWidth
            buttonBuy.maxWidth = maxWidth
            buttonSell.maxWidth = maxWidth
        }

        fun setContainerVisible(visible: Boolean) {
            container.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }

    /**
     * Lets the user choose what a fill does to the other orders: cancel them, or reduce them with
     * or without overfill protection. The choice is stored as the group type in OcaManager.
     */
    class AdvancedSettingsViewHolder(parent: ViewGroup, private val listener: OcaActionListener) :
        BaseOrderViewHolder(parent, R.layout.oca_advanced_settings_item) {

        internal val spinner: Spinner = itemView.findViewById(R.id.spinner)
        private val separator: View = itemView.findViewById(R.id.separator)
        private val overfillProtection: View = itemView.findViewById(R.id.overfillProtection)
        private val overfillSwitch: SwitchMaterial = itemView.findViewById(R.id.switchOverfillProtection)
        private val onFillIcon: ImageView = itemView.findViewById(R.id.ivOnFill)
        private val overfillIcon: ImageView = itemView.findViewById(R.id.ivOverfill)

        /**
         * Read live from the singleton each time, so the row always reflects the group type most
         * recently written by applyOption or elsewhere.
         */
        val groupType: OneCancelsAnotherGroupType
            get() = OcaManager.getInstance().groupType

        /**
         * Index 0 is the cancel option and index 1 the reduce option; applyOption and the initial
         * selection rely on this order.
         */
        private val options = arrayOf(
            OverfillOption(AndroidResources.getString(R.string.CANCEL_OTHER_ORDERS), true),
            OverfillOption(AndroidResources.getString(R.string.REDUCE_OTHER_ORDERS), false)
        )

        /**
         * Declared after spinner; formatView reads spinner only while the spinner is drawing, by
         * which time both are initialised.
         */
        private val adapter = object : ArrayAdapter<OverfillOption>(
            itemView.context,
            R.layout.simple_spinner_dropdown_item_multiline,
            options
        ) {
            private fun formatView(position: Int, view: TextView): TextView {
                val item = getItem(position)
                view.text = item?.text

                // The currently selected option is drawn in bold, both in the closed spinner and
                // in its dropdown list.
                val isSelected = spinner.selectedItemPosition == position
                view.setTypeface(Typeface.create(view.typeface, if (isSelected) Typeface.BOLD else Typeface.NORMAL))

                return view
            }

            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                return formatView(position, super.getDropDownView(position, convertView, parent) as TextView)
            }

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                return formatView(position, super.getView(position, convertView, parent) as TextView)
            }
        }

        init {
            onFillIcon.setOnClickListener { onOnFillInfoClick(it) }
            overfillIcon.setOnClickListener { onOverfillInfoClick(it) }

            spinner.adapter = adapter
            // The options contain one true and one false cancelOnFill entry, so the index is
            // always 0 or 1.
            val position = options.indexOfFirst { it.cancelOnFill == groupType.isCancelOnFill }
            // The initial selection is made before the item-selected listener is attached below.
            spinner.setSelection(position, false)
            updateVisibility()

            overfillSwitch.setOnClickListener { onOverfillToggled(it) }
            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(parent: AdapterView<*>?) = Unit
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    applyOption(position)
                    updateVisibility()
                }
            }
        }

        private fun onOnFillInfoClick(v: View) {
            listener.openFyiDialog(R.string.ON_FILL, R.string.ON_FILL_DESC)
        }

        private fun onOverfillInfoClick(v: View) {
            listener.openFyiDialog(R.string.OVERFILL_PROTECTION, R.string.OVERFILL_PROTECTION_DESC)
        }

        /**
         * A SwitchMaterial flips its checked state before the click listener runs, so applyOption
         * sees the new switch value.
         */
        private fun onOverfillToggled(v: View) {
            applyOption(spinner.selectedItemPosition)
            updateVisibility()
        }

        /**
         * Under cancel-on-fill, overfill protection does not apply: its row is hidden and the
         * switch is forced on. Otherwise the switch shows whether the current type is the blocking
         * reduce variant.
         */
        internal fun updateVisibility() {
            val isBlocked = groupType.isCancelOnFill
            separator.visibility = if (isBlocked) View.GONE else View.VISIBLE
            overfillProtection.visibility = if (isBlocked) View.GONE else View.VISIBLE
            overfillSwitch.isChecked = isBlocked || groupType == OneCancelsAnotherGroupType.ReduceOnFillWBlock
        }

        /**
         * Mapping: cancel option → CancelOnFillWBlock; reduce option with switch on →
         * ReduceOnFillWBlock; reduce option with switch off → ReduceOnFillNonBlock. The new type
         * is written to OcaManager before the listener is notified.
         */
        internal fun applyOption(optionPosition: Int) {
            val option = adapter.getItem(optionPosition)!!
            val type = when {
                option.cancelOnFill -> OneCancelsAnotherGroupType.CancelOnFillWBlock
                overfillSwitch.isChecked -> OneCancelsAnotherGroupType.ReduceOnFillWBlock
                else -> OneCancelsAnotherGroupType.ReduceOnFillNonBlock
            }
            OcaManager.getInstance().groupType = type
            listener.onGroupTypeUpdated()
        }

        class OverfillOption(val text: String, val cancelOnFill: Boolean)
    }

    /**
     * Shows the getting-started text rendered from HTML; tapping its link opens the FAQ topic for
     * one-cancels-another. If the layout has no text view, nothing is set up.
     */
    class FooterViewHolder(parent: ViewGroup) :
        BaseOrderViewHolder(parent, R.layout.oca_order_footer_item) {

        init {
            itemView.findViewById<LinkTextView>(R.id.text)?.let { textView ->
                textView.text = Html.fromHtml(
                    AndroidResources.getString(R.string.OCA_GETTING_STARTED_DESC_V2),
                    Html.FROM_HTML_MODE_LEGACY
                )
                textView.linkClickCallback(
                    { openHelpLink() },
                    true
                )
            }
        }

        private fun openHelpLink() {
            LinksUtils.openFaq(
                "oca_mobile",
                AndroidResources.getString(R.string.ONE_CANCELS_ANOTHER)
            )
        }
    }

    /**
     * Static row inflated from its layout with no binding.
     */
    class GfisRowViewHolder(parent: ViewGroup) :
        BaseOrderViewHolder(parent, R.layout.gfis_row)

    /**
     * Each row type passes its layout, which is inflated into the RecyclerView parent.
     */
    abstract class BaseOrderViewHolder(parent: ViewGroup, layoutId: Int) :
        RecyclerView.ViewHolder(parent.inflate(layoutId))

    /**
     * View-type ids returned by getItemViewType and switched on in onCreateViewHolder.
     */
    companion object {
        private const val ITEM_TYPE_ORDER = 0
        private const val ITEM_TYPE_ADD = 1
        private const val ITEM_TYPE_ADVANCED_SETTINGS = 2
        private const val ITEM_TYPE_FOOTER = 3
        private const val ITEM_TYPE_BOTTOM_GFIS_ROW = 4
    }
}
