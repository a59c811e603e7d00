package sab.gt.activity.tradelaunchpad

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.activity.portfolio.BaseTradeLaunchpadFragment
import app.activity.portfolio.PortfolioRecordAdapter
import app.activity.portfolio.RecurringInvestmentSubscription
import app.shared.ui.SelectionAdapter
import control.Record
import sab.gt.app.R
import sab.gt.shared.logos.CompanyLogoLoader
import text.CoreUtils
import utils.inflate

/**
 * The recently viewed (or most active) records of the TWS trade launchpad; the list is the
 * subscription's record list, cut to the item limit the grid layout sets (null = no limit).
 */
class RecentTradeAdapter(sub: RecurringInvestmentSubscription, context: Context) : PortfolioRecordAdapter(sub, context) {

    private var itemLimit: Int? = null

    fun setItemLimit(limit: Int?) {
        itemLimit = limit
    }

    override fun getItemCount(): Int {
        val count = super.getItemCount()
        return itemLimit?.let { minOf(it, count) } ?: count
    }

    fun setOnItemClickListener(listener: (SelectionAdapter<*>?, Record?, View?) -> Unit) {
        setItemClickListener { adapter, item, view -> listener(adapter, item as Record?, view) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecentItemViewHolder {
        return RecentItemViewHolder(parent.inflate(R.layout.tws_trade_launchpad_recent_item), this)
    }

    class RecentItemViewHolder(itemView: View, adapter: RecentTradeAdapter) : PortfolioRecordAdapter.PortfolioRecordViewHolder(itemView, adapter) {
        private val companyLogo: ImageView? = itemView.findViewById(R.id.company_logo)

        override fun bindRecord(record: Record) {
            super.bindRecord(record)
            symbolView.text = record.displayName ?: ""
        }

        override fun bindExtras(record: Record) {
            val logoView = companyLogo ?: return
            // Only records with a company logo key have a remote logo; the
            // fragment requests it on the record's first update and redraws the list when it arrives.
            if (CoreUtils.isNotBlank(record.logoKey())) {
                CompanyLogoLoader.getInstance().loadLogoWithCallback(record, BaseTradeLaunchpadFragment.RECENT_COMPANY_LOGO_TYPE, logoView.hashCode()) { bitmap: Bitmap? ->
                    if (bitmap != null) {
                        logoView.setImageBitmap(bitmap)
                    } else {
                        logoView.setImageResource(R.drawable.logo_empty_company)
                    }
                }
            } else {
                logoView.setImageResource(R.drawable.logo_empty_company)
            }
        }
    }
}
