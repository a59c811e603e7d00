/*
 * Shows the profit-and-loss figure in the fragment's m_pnl view, unless the subscription's
 * disclaimer flag is true, in which case the view is left as it was.
 */
package app.activity.trades.unlimited

import app.shared.ui.component.PrivacyDisplayMode
import app.shared.util.BaseUIUtil
import utils.TextSpanUtils as LinkRouter
import utils.NumberUtils

class PnlUpdateCallback(private val subscription: UnlimitedTradesSubscription, private val fragment: UnlimitedTradesFragment) : Function1<Double?, Unit> {
    override fun invoke(pnl: Double?): Unit = run {
        if (subscription.disclaimerMediator.value != true) {
            fragment.m_pnl.initPrivacyDisplayMode(PrivacyDisplayMode.HIDE)
            // A non-null pnl is required here; NaN is still formatted and used for the text color.
            val pnlStr = NumberUtils.formatFixed(pnl!!, 2)
            fragment.m_pnl.setTextColor(BaseUIUtil.getValueTextColorRes(pnlStr, fragment.m_pnl.context))

            // NaN leaves the view with empty text, while any other value is shown as currency with
            // the subscription's symbol.
            val pnlNum = if (pnl.isNaN()) {
                ""
            } else {
                LinkRouter.helper.formatCurrency(fragment.subscription?.currencySymbol, pnlStr, true)
            }

            fragment.m_pnl.text = pnlNum
        }
    }
}
