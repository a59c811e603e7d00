/*
 * Shows one group of pending OCA orders in a RecyclerView as order rows plus a footer, with header
 * rows for any other item type, and diffs updates through PendingOcaItemDiffCallback. Each item's
 * itemType id is its view type: getItemViewType returns it, onCreateViewHolder picks the holder
 * class from it, and onBindViewHolder passes through bindItem, which casts both holder and item by
 * that same type. Order rows draw short connector lines above and below so consecutive orders of
 * the group appear linked, hiding them at the group's ends.
 */
package sab.gt.activity.orders.pendingOcaOrderList

import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.shared.ui.OcaFooterViewHolder
import app.shared.util.BaseUIUtil
import app.compat.AndroidResources
import com.google.android.material.shape.CornerFamily
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel
import control.SecurityEventType
import sab.gt.app.R
import text.CoreUtils
import trading.activity.orders.OrderUiHelper
import utils.TextSpanUtils
import utils.inflate

class PendingOcaOrderListAdapter :
    ListAdapter<IPendingOcaOrderItem, RecyclerView.ViewHolder>(PendingOcaItemDiffCallback) {

    /**
     * Looks up the item at the position in currentList and dispatches on its type. The casts hold
     * because the holder at this position was created from this same item's type id. Any other
     * type, such as HEADER, is left unbound.
     */
    fun bindItem(holder: PendingOcaOrderViewHolder, position: Int) {
        val item = currentList[position]
        when (item.itemType) {
            IPendingOcaOrderItem.ItemType.OCA_ORDER -> (holder as OcaOrderViewHolder).bind(item as PendingOcaOrderItem)
            IPendingOcaOrderItem.ItemType.FOOTER -> (holder as FooterViewHolder).bind(item as PendingOcaOrderListFooterItem)
            else -> {}
        }
    }

    /**
     * Every view type other than the order and footer ids, including the header id, gets a
     * HeaderViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PendingOcaOrderViewHolder {
        return when (viewType) {
            IPendingOcaOrderItem.ItemType.OCA_ORDER.id -> OcaOrderViewHolder(parent)
            IPendingOcaOrderItem.ItemType.FOOTER.id -> FooterViewHolder(parent)
            else -> HeaderViewHolder(parent)
        }
    }

    /**
     * The item type id doubles as the view type, so each ItemType needs a distinct id for the when
     * in onCreateViewHolder to tell them apart.
     */
    override fun getItemViewType(position: Int): Int {
        return currentList[position].itemType.id
    }

    /**
     * The cast holds because every holder this adapter creates extends PendingOcaOrderViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindItem(holder as PendingOcaOrderViewHolder, position)
    }

    /**
     * Common base that inflates the given layout into the parent, letting bindItem accept all
     * three holder kinds.
     */
    abstract inner class PendingOcaOrderViewHolder(parent: ViewGroup, layout: Int) :
        RecyclerView.ViewHolder(parent.inflate(layout))

    inner class FooterViewHolder(parent: ViewGroup) :
        PendingOcaOrderViewHolder(parent, R.layout.staged_oca_order_list_footer_view_holder) {

        /**
         * Created once per holder around this item view and reused on every bind.
         */
        private val footer = OcaFooterViewHolder(itemView)

        fun bind(item: PendingOcaOrderListFooterItem) {
            footer.bindParams(OcaFooterViewHolder.BindParams(item.groupType))
        }
    }

    inner class HeaderViewHolder(parent: ViewGroup) :
        PendingOcaOrderViewHolder(parent, R.layout.pending_oca_orders_header) {
    }

    inner class OcaOrderViewHolder(parent: ViewGroup) :
        PendingOcaOrderViewHolder(parent, R.layout.pending_oca_order_item) {

        private val connectorTop: View = itemView.findViewById(R.id.connectorTop)
        private val connectorBottom: View = itemView.findViewById(R.id.connectorBottom)
        private val separator: View = itemView.findViewById(R.id.separator)
        private val icon: ImageView = itemView.findViewById(R.id.ivIcon)
        private val symbol: TextView = itemView.findViewById(R.id.tvSymbol)
        private val exchange: TextView = itemView.findViewById(R.id.tvExchange)
        private val extPosHolder: TextView = itemView.findViewById(R.id.tvExtPosHolder)
        private val contractDetails: TextView = itemView.findViewById(R.id.tvContractDetails)
        private val orderDescription: TextView = itemView.findViewById(R.id.tvOrderDescription)

        init {
            // Built once per holder rather than per bind. The top line gets rounded bottom corners
            // and the bottom line rounded top corners, both with the oca_connector_line_radius
            // dimension.
            connectorTop.background = MaterialShapeDrawable(
                ShapeAppearanceModel
                    .builder()
                    .setBottomLeftCorner(
                        CornerFamily.ROUNDED,
                        AndroidResources.getDimension(R.dimen.oca_connector_line_radius)
                    )
                    .setBottomRightCorner(
                        CornerFamily.ROUNDED,
                        AndroidResources.getDimension(R.dimen.oca_connector_line_radius)
                    )
                    .build()
            )
            connectorBottom.background = MaterialShapeDrawable(
                ShapeAppearanceModel
                    .builder()
                    .setTopLeftCorner(
                        CornerFamily.ROUNDED,
                        AndroidResources.getDimension(R.dimen.oca_connector_line_radius)
                    )
                    .setTopRightCorner(
                        CornerFamily.ROUNDED,
                        AndroidResources.getDimension(R.dimen.oca_connector_line_radius)
                    )
                    .build()
            )
        }

        fun bind(item: PendingOcaOrderItem) {
            // Set both ways on every bind because holders are recycled. In a group of three, the
            // first row shows only the bottom connector, the middle row both, and the last only
            // the top one, with no separator.
            connectorTop.visibility = if (item.first) GONE else VISIBLE
            connectorBottom.visibility = if (item.last) GONE else VISIBLE
            separator.visibility = if (item.last) GONE else VISIBLE

            OrderUiHelper.applyStatusIcon(icon, item.orderRecord.status)
            symbol.text = OrderUiHelper.getOrderDescription(item.orderRecord)
            // The event text for the order, wrapped for bidirectional display, goes in the
            // exchange field.
            exchange.text = BaseUIUtil.bidiWrapDefault(BaseUIUtil.getEventText(itemView.context, item.orderRecord))
            BaseUIUtil.setStatusText(extPosHolder, item.orderRecord.extPosHolder)
            val orderSymbol = OrderUiHelper.getOrderSymbol(item.orderRecord)
            // An empty order symbol hides the contract line, though its text is still assigned.
            contractDetails.visibility = if (CoreUtils.isNotEmpty(orderSymbol)) VISIBLE else GONE
            contractDetails.text = orderSymbol
            // A null side passes null and skips the SecurityEventType lookup (the side is the event type code).
            orderDescription.text = TextSpanUtils.SpanFormatter.buildColoredText(
                itemView.context,
                item.orderRecord.orderDescription,
                item.orderRecord.side?.let { SecurityEventType.fromCode(it) })
        }
    }
}
