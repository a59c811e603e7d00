/*
 * Renders a mixed list of quote information rows, contract clarification text and an
 * enable-trading button inside a RecyclerView, with list changes diffed by
 * QuoteInfoItemDiffCallback. getItemViewType turns each item's itemType into its id.
 * onCreateViewHolder maps that id back to a holder class, and onBindViewHolder hands off to
 * bindItem, which casts the holder and item by the same itemType. The holders are inner classes,
 * so they share the adapter's Listener and forward row, info-icon and button taps to it.
 */
package app.activity.contractdetails.quoteinfopermission

import android.graphics.drawable.LayerDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.compat.AndroidResources
import sab.gt.app.R
import app.shared.columnchooser.IconRegistry
import app.shared.ui.component.LinkTextView
import app.shared.util.BaseUIUtil
import text.CoreUtils
import utils.inflate

class QuoteInfoPermissionAdapter(private val listener: Listener) : ListAdapter<IQuoteInfoPermissionItem, QuoteInfoPermissionAdapter.ItemViewHolder>(
    QuoteInfoItemDiffCallback
) {

    /**
     * Callbacks to the host screen. onInfoClicked receives faqTag and tooltip exactly as they were
     * at bind time, so either may be null or empty.
     */
    interface Listener {
        fun onInfoClicked(faqTag: String?, tooltip: String?)
        fun onItemClicked(id: String)
        fun onEnableTradingClicked()
    }

    /**
     * Base holder that inflates layoutId into parent. Subclasses only choose the layout and look
     * up their own views.
     */
    abstract inner class ItemViewHolder(parent: ViewGroup, layoutId: Int) : RecyclerView.ViewHolder(parent.inflate(layoutId))

    inner class QuoteInfoViewHolder(parent: ViewGroup) : ItemViewHolder(parent, R.layout.quote_information_item) {
        private val icon: ImageView = itemView.findViewById(R.id.quote_info_image)
        private val title: TextView = itemView.findViewById(R.id.quote_info_title)
        private val description: LinkTextView = itemView.findViewById(R.id.quote_info_description)
        private val infoIcon: ImageView = itemView.findViewById(R.id.information_icon)

        /**
         * Every view is reset on each bind because holders are recycled across items. isClickable
         * is set after setOnClickListener because Android's setOnClickListener marks the view
         * clickable, so the item's flag must be applied last to win.
         */
        fun bind(item: QuoteInfoPermissionItem) {
            title.text = item.title
            title.setTextColor(BaseUIUtil.getThemeColor(title.context, item.titleColorAttr))
            description.text = item.description
            // GONE rather than INVISIBLE, so an empty description leaves no blank gap under the
            // title.
            description.visibility = if (CoreUtils.isNotEmpty(item.description)) View.VISIBLE else View.GONE
            bindInfoIcon(item)
            bindIcon(item)
            itemView.setOnClickListener { listener.onItemClicked(item.id) }
            itemView.isClickable = item.isClickable
        }

        private fun bindInfoIcon(item: QuoteInfoPermissionItem) {
            val faqTag = item.faqTag
            val tooltip = item.tooltip
            // Shown when at least one of the two is non-empty. For example, a null faqTag with
            // tooltip "x" still shows the icon, and the tap passes null and "x".
            infoIcon.visibility = if (faqTag.isNullOrEmpty() && tooltip.isNullOrEmpty()) View.GONE else View.VISIBLE
            infoIcon.setOnClickListener { listener.onInfoClicked(faqTag, tooltip) }
        }

        /**
         * A local resource id takes precedence over the server icon id. The badge is always looked
         * up by badgeServerIconId and is drawn only if it resolves.
         */
        private fun bindIcon(item: QuoteInfoPermissionItem) {
            val icon = if (item.iconResId != null) {
                AppCompatResources.getDrawable(itemView.context, item.iconResId)
            } else {
                IconRegistry.getDrawable(itemView.context, item.serverIconId)
            }
            val indicator = IconRegistry.getDrawable(itemView.context, item.badgeServerIconId)
            if (icon !== null) {
                // Works on a fresh mutated copy of the looked-up drawable instead of the instance
                // the lookup returned, whose state may be shared with other users of the same
                // resource.
                val drawables = mutableListOf(icon.constantState!!.newDrawable().mutate())
                if (indicator !== null) {
                    drawables.add(indicator)
                }
                // Layer 0 is always the icon and layer 1, when present, is the badge. The
                // index-based setLayer calls below depend on this order.
                val iconWithIndicator = LayerDrawable(drawables.toTypedArray())
                // The icon layer is an nav_xl square, inset by component_gap on every side and
                // centered. The badge layer is a smaller nav_m square pinned to the top-end
                // corner, so it overlaps the icon's inset margin.
                iconWithIndicator.setLayerSize(
                    0,
                    AndroidResources.getDimensionPixels(R.dimen.nav_xl),
                    AndroidResources.getDimensionPixels(R.dimen.nav_xl)
                )
                iconWithIndicator.setLayerInset(
                    0,
                    AndroidResources.getDimensionPixels(R.dimen.component_gap),
                    AndroidResources.getDimensionPixels(R.dimen.component_gap),
                    AndroidResources.getDimensionPixels(R.dimen.component_gap),
                    AndroidResources.getDimensionPixels(R.dimen.component_gap)
                )
                iconWithIndicator.setLayerGravity(0, Gravity.CENTER)
                if (indicator !== null) {
                    iconWithIndicator.setLayerSize(
                        1,
                        AndroidResources.getDimensionPixels(R.dimen.nav_m),
                        AndroidResources.getDimensionPixels(R.dimen.nav_m)
                    )
                    iconWithIndicator.setLayerGravity(1, Gravity.TOP or Gravity.END)
                }
                icon.also {
                    this@QuoteInfoViewHolder.icon.setImageDrawable(iconWithIndicator)
                }
            }
            // INVISIBLE rather than GONE keeps the icon's space, so titles stay aligned when no
            // drawable resolves.
            this@QuoteInfoViewHolder.icon.visibility = if (icon !== null) View.VISIBLE else View.INVISIBLE
        }
    }

    inner class ContractClarificationViewHolder(parent: ViewGroup) : ItemViewHolder(parent, R.layout.contract_clarification_view_holder) {
        private val contentText: TextView = itemView.findViewById(R.id.tvContent)

        fun bind(item: ContractClarificationItem) {
            contentText.text = item.content
        }
    }

    /**
     * The click listener is set once at creation because it needs no item data; this holder has no
     * bind step.
     */
    inner class EnableTradingViewHolder(parent: ViewGroup) : ItemViewHolder(parent, R.layout.enable_trading_button_view_holder) {
        init {
            itemView.findViewById<Button>(R.id.btnEnableTrading).setOnClickListener {
                listener.onEnableTradingClicked()
            }
        }
    }

    /**
     * The casts hold only because getItemViewType and onCreateViewHolder key on the same itemType,
     * so the holder built for a position matches its item. Other types, such as the button, need
     * no binding.
     */
    private fun bindItem(holder: ItemViewHolder, position: Int) {
        val item = getItem(position)
        when (item.itemType) {
            IQuoteInfoPermissionItem.ItemType.QUOTE_INFO_PERMISSION -> {
                (holder as QuoteInfoViewHolder).bind(item as QuoteInfoPermissionItem)
            }

            IQuoteInfoPermissionItem.ItemType.CONTRACT_CLARIFICATION -> {
                (holder as ContractClarificationViewHolder).bind(item as ContractClarificationItem)
            }

            else -> {

            }
        }
    }

    /**
     * viewType is the itemType id returned by getItemViewType.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        return when (viewType) {
            IQuoteInfoPermissionItem.ItemType.QUOTE_INFO_PERMISSION.id -> QuoteInfoViewHolder(parent)
            IQuoteInfoPermissionItem.ItemType.REQUEST_TRADING_PERMISSIONS_BUTTON.id -> EnableTradingViewHolder(parent)
            IQuoteInfoPermissionItem.ItemType.CONTRACT_CLARIFICATION.id -> ContractClarificationViewHolder(parent)
            else -> QuoteInfoViewHolder(parent) // unknown view types fall back to the quote info holder
        }
    }

    override fun getItemViewType(position: Int): Int {
        return getItem(position).itemType.id
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) = bindItem(holder, position)
}
