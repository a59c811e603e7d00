/*
 * Shows every order status color next to its definition text as rows of a RecyclerView list. The
 * pairs are read once from OrderStatusColors when the adapter is built, and each row binds the
 * pair at its position, so the rows keep that object's order.
 */
package app.orderstatus

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import sab.gt.app.R
import utils.CommonUtils2

class OrderStatusAdapter() : RecyclerView.Adapter<OrderStatusAdapter.OrderStatusViewHolder>() {

    private val statuses = OrderStatusColors.getStatusList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderStatusViewHolder {
        return OrderStatusViewHolder(parent)
    }

    override fun getItemCount(): Int {
        return statuses.size
    }

    override fun onBindViewHolder(holder: OrderStatusViewHolder, position: Int) {
        holder.bind(statuses[position])
    }

    class OrderStatusViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        CommonUtils2.inflateView(parent, R.layout.impact_order_status_color_item)
    ) {

        private val colorView: ImageView = itemView.findViewById(R.id.order_status_color)
        private val definitionText: TextView = itemView.findViewById(R.id.order_status_definition)

        fun bind(orderStatusDescription: Pair<String, Int>) {
            // Parses the hex string, for example #3399CC, into an opaque color and tints the icon
            // with it; Color.parseColor throws on a string it cannot read. The second value is a
            // string resource id.
            ImageViewCompat.setImageTintList(colorView, ColorStateList.valueOf(Color.parseColor(orderStatusDescription.first)))
            definitionText.setText(orderStatusDescription.second)
        }
    }
}
