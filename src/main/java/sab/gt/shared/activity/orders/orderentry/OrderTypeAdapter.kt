/*
 * Binds order type rows for one fixed side and contract. Each row's description is a resource
 * string formatted with the localized buy or sell word, and for market and limit rows the contract
 * description is also inserted and made bold. The adapter passes its side and contract to every
 * view holder at bind time, after the base class has bound the item.
 */
package sab.gt.shared.activity.orders.orderentry

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.compat.AndroidResources
import control.SecurityEventType
import res.StringIds2

/**
 * Order type (MKT, LMT, STP) selection adapter
 */
class OrderTypeAdapter(
    val m_side: SecurityEventType,
    val m_contractDescription: String
) : SelectableItemAdapter() {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): OrderTypeViewHolder {
        return OrderTypeViewHolder(parent, this)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        bindOrderType(viewHolder as OrderTypeViewHolder, position)
    }

    fun bindOrderType(holder: OrderTypeViewHolder, position: Int) {
        super.bindItemHolder(holder, position)
        val orderType = getItemAt(position) as Oe2OrderType
        holder.bindOrder(orderType, m_side, m_contractDescription)
    }

    class OrderTypeViewHolder(
        parent: ViewGroup,
        adapter: OrderTypeAdapter
    ) : SelectableItemAdapter.SelectableViewHolder(parent, adapter) {

        fun bindOrder(orderType: Oe2OrderType, side: SecurityEventType, contractDescription: String) {
            super.bind(orderType)

            val sideDesc = AndroidResources.getString(if (side.isBuy) StringIds2.buyLabel else StringIds2.sellLabel)
            // The placeholder is formatted into the string first only to find where the contract
            // will start; the real text is then formatted with the contract, and the span runs
            // from that index for the contract's length. This needs the text before the argument
            // to match in both passes and the resource to contain that argument, since an index of
            // -1 makes setSpan throw.
            val separator = "{0}"

            // The contract description is shown in bold at the position of the placeholder
            val text =
                when (orderType) {
                    Oe2OrderType.MARKET -> {
                        val actionDesc = AndroidResources.getString(if (side.isBuy) StringIds2.marketBuyAction else StringIds2.marketSellAction)
                        val stringTemplate = AndroidResources.getString(orderType.descriptionResource, sideDesc, separator, actionDesc)
                        // For example, if the template formats to "buy {0} at market", index is 4,
                        // and with contract "AAPL" the span covers 4 to 8; uppercasing the first
                        // character keeps the length, so the offsets still match.
                        val index = stringTemplate.indexOf(separator)
                        AndroidResources.getString(orderType.descriptionResource, sideDesc, contractDescription, actionDesc)
                            .replaceFirstChar { it.uppercaseChar() }
                            .let {
                                val spannable = SpannableString(it)
                                spannable.setSpan(StyleSpan(Typeface.BOLD), index, index + contractDescription.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                                spannable
                            }
                    }
                    // Stop rows format only the side word, so they get plain text with no span.
                    Oe2OrderType.STOP -> {
                        AndroidResources.getString(orderType.descriptionResource, sideDesc)
                            .replaceFirstChar { it.uppercaseChar() }
                    }
                    Oe2OrderType.LIMIT -> {
                        val stringTemplate = AndroidResources.getString(orderType.descriptionResource, sideDesc, separator)
                        val index = stringTemplate.indexOf(separator)
                        AndroidResources.getString(orderType.descriptionResource, sideDesc, contractDescription)
                            .replaceFirstChar { it.uppercaseChar() }
                            .let {
                                val spannable = SpannableString(it)
                                spannable.setSpan(StyleSpan(Typeface.BOLD), index, index + contractDescription.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                                spannable
                            }
                    }
                }
            descriptionView.text = text
            updateContentDescription()
        }
    }
}
