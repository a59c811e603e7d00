/*
 * Binds one date-header row of a trades list, showing the row's date and its summed profit and
 * loss in the base currency. The text direction is set once, from the app's right-to-left setting,
 * when the holder is built, and refreshPrivacy re-applies the privacy text on the P&L view.
 */
package app.trades2

import android.view.View
import android.widget.TextView
import app.root.ViewProvider
import app.activity.trades.unlimited.DateHeaderItem
import sab.gt.app.R
import app.shared.ui.component.PrivacyModeTextView
import app.shared.util.BaseUIUtil
import utils.NumberUtils
import utils.TextSpanUtils

class PnlRowHolder(private val rootView: View) : ViewProvider {

    override fun getView(): View = rootView

    private val dateText = rootView.findViewById<TextView>(R.id.tvDate)!!
    private val pnlText = rootView.findViewById<PrivacyModeTextView>(R.id.tvPnl)!!

    init {
        rootView.layoutDirection = if (BaseUIUtil.isRtlLayout()) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
    }

    fun bind(dateHeaderItem: DateHeaderItem) {
        dateText.text = dateHeaderItem.dateString

        pnlText.apply {
            // The sum is formatted once, with 0 to 2 fraction digits, and that string sets both
            // the text color and the shown text, so the two always agree; a NaN sum shows empty
            // text.
            val decimalFormatter = NumberUtils.formatFractionRange(dateHeaderItem.pnlSum, 0, 2).toString()
            setTextColor(BaseUIUtil.getValueTextColorRes(decimalFormatter, context))
            text = if (dateHeaderItem.pnlSum.isNaN()) {
                ""
            } else {
                TextSpanUtils.formatWithCurrency(dateHeaderItem.baseCurrency, decimalFormatter, true)
            }
        }
    }

    fun refreshPrivacy() {
        pnlText.setPrivacyText()
    }
}
