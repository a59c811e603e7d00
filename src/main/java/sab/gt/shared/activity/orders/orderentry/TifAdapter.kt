/*
 * Lists time-in-force choices for selection and fills in the descriptions that need arguments. The
 * adapter formats today's date once and passes it, with the order rules, to each view holder at
 * bind time. The holder sets the description for DAY and IOC only, then refreshes its content
 * description.
 */
package sab.gt.shared.activity.orders.orderentry

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.compat.AndroidResources
import java.text.SimpleDateFormat
import java.util.Date
import orders.OrderRulesResponse
import app.shared.activity.login.LanguageManager

class TifAdapter(private val m_orderRules: OrderRulesResponse) : SelectableItemAdapter() {
    /**
     * Month abbreviation and day of month in the app locale, computed once at construction, so
     * every row and every rebind shows the same date.
     */
    private val m_formattedDate: String =
        SimpleDateFormat(
            "MMM d",
            LanguageManager.appLocale
        ).format(Date())

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): TifViewHolder {
        return TifViewHolder(parent, this)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        bindTif(viewHolder as TifViewHolder, position)
    }

    fun bindTif(holder: TifViewHolder, position: Int) {
        super.bindItemHolder(holder, position)
        val trendHistory = getItemAt(position) as Oe2TifType
        holder.bindTifValue(trendHistory, m_formattedDate, m_orderRules)
    }

    class TifViewHolder(parent: ViewGroup, adapter: TifAdapter) : SelectableItemAdapter.SelectableViewHolder(parent, adapter) {
        fun bindTifValue(tifType: Oe2TifType, formattedDate: String, orderRules: OrderRulesResponse) {
            super.bind(tifType)

            // Matches by identity against the shared companion instances, which fromRequest
            // returns for known routes; a missing PAX text formats as an empty string.
            if (tifType == Oe2TifType.DAY) {
                descriptionView.text = AndroidResources.getString(tifType.descriptionResource, formattedDate)
            } else if (tifType == Oe2TifType.IOC) {
                descriptionView.text =
                    AndroidResources.getString(
                        tifType.descriptionResource,
                        orderRules.priceIncrementRules?.paxText ?: ""
                    )
            }
            updateContentDescription()
        }
    }

}
