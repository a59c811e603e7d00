/*
 * Shows recent trade-launchpad records in the recent-item layout. It reuses the portfolio adapter
 * and its view holder. Each holder extends the portfolio binding in three ways: a symbol line that
 * gains a small second part for eligible records, an order-status icon that is hidden when no icon
 * applies, and a company logo. The logo is either loaded remotely through CompanyLogoLoader or set
 * straight to the empty placeholder.
 */
package launchpad.recent

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.activity.portfolio.BaseTradeLaunchpadFragment
import app.activity.portfolio.PortfolioRecordAdapter
import app.activity.portfolio.RecurringInvestmentSubscription
import app.shared.util.AccessibilityUtils
import app.shared.util.BaseUIUtil
import app.shared.util.OrderPolicy
import control.Record
import sab.gt.app.R
import sab.gt.shared.logos.CompanyLogoLoader
import text.CoreUtils
import utils.inflate

class RecentTradeLaunchpadAdapter(sub: RecurringInvestmentSubscription, context: Context) : PortfolioRecordAdapter(sub, context) {

  /**
   * Every row uses the same layout, so viewType is not read.
   */
  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecentItemViewHolder {
    val v = parent.inflate(R.layout.impact_trade_launchpad_recent_item)
    return RecentItemViewHolder(v, this)
  }

  class RecentItemViewHolder(itemView: View, adapter: RecentTradeLaunchpadAdapter) : PortfolioRecordAdapter.PortfolioRecordViewHolder(itemView, adapter) {
    private val companyLogo: ImageView
    private val m_mktDataIndicator: ImageView

    /**
     * The button accessibility delegate is posted on the row view. The logo and indicator views
     * are looked up once per holder and reused on every bind.
     */
    init {
      AccessibilityUtils.postButtonDelegate(itemView)
      companyLogo = itemView.findViewById(R.id.company_logo)
      m_mktDataIndicator = itemView.findViewById(R.id.mkt_data_indicator)
    }

    private fun bindLogo(rec: Record) {
      // A remote logo is requested only when the record names the company's logo (LOGO_ID; isNotBlank
      // is true when it has text); otherwise the empty placeholder is shown straight away.
      if (CoreUtils.isNotBlank(rec.logoId)) {
        val logoWanter = CompanyLogoLoader.getInstance()
        // The image is set only when the callback runs. Until then, a recycled row keeps its
        // previous image. A null bitmap falls back to the placeholder.
        logoWanter.loadLogoWithCallback(rec, BaseTradeLaunchpadFragment.RECENT_COMPANY_LOGO_TYPE, companyLogo.hashCode()) { bitmap: Bitmap? ->
          if (bitmap != null) {
            companyLogo.setImageBitmap(bitmap)
          } else {
            companyLogo.setImageResource(R.drawable.logo_empty_company)
          }
        }
      } else {
        companyLogo.setImageResource(R.drawable.logo_empty_company)
      }
    }

    public override fun bindExtras(record: Record) {
      // The record's own exchange is passed in. The status code then picks the trade icon
      // resource.
      val statusCode = BaseUIUtil.getOrderStatusCode(record, record.exchange, false)
      val orderTypeIconId = BaseUIUtil.getTradeIconRes(statusCode)
      // A resource id of 0 means no icon applies, so the indicator is removed from layout rather
      // than left blank.
      if (orderTypeIconId == 0) {
        m_mktDataIndicator.visibility = View.GONE
      } else {
        m_mktDataIndicator.visibility = View.VISIBLE
        m_mktDataIndicator.setImageResource(orderTypeIconId)
        // The accessibility label is derived from the same icon id, so it always matches the icon
        // shown.
        m_mktDataIndicator.contentDescription = BaseUIUtil.getOrderTypeLabel(orderTypeIconId, false)
      }
    }
    
    override fun bindRecord(record: Record ) {
      super.bindRecord(record)

      // A record without contract details gets an empty symbol instead of null.
      val symbol = record.contractDetails?.displayName ?: ""

      // For an eligible record, the text from getRecordText is appended as a smaller second part
      // after the symbol. Otherwise only the symbol is shown.
      if (OrderPolicy.isRecordEligible(record)) {
        symbolView.setText(
            OrderPolicy.combineWithSmallSecondPart(symbolView.context, symbol, BaseUIUtil.getRecordText(symbolView.context, record)))
      } else {
        symbolView.setText(symbol)
      }

      // The logo is bound last, after the parent and symbol binding.
      bindLogo(record)
    }
  }
}
