/*
 * Gives the trading-restricted bottom sheet its layout and a factory that stores the ineligibility
 * reasons in the dialog's arguments under "TRADING_INELIGIBILITY_REASONS".
 */
package app.activity.contractdetails

import android.os.Bundle
import res.LayoutIds

class TradingRestrictedBottomSheetDialog : BaseTradingRestrictedBottomSheetDialog() {

    override fun layoutResource(): Int = LayoutIds.trading_restricted_bottom_sheet

    companion object {

        @JvmStatic
        fun newInstance(tradeIneligibilityReasons : CharSequence): BaseTradingRestrictedBottomSheetDialog {
            val dialog = TradingRestrictedBottomSheetDialog()
            val bundle = Bundle()
            bundle.putCharSequence("TRADING_INELIGIBILITY_REASONS", tradeIneligibilityReasons)
            dialog.arguments = bundle
            return dialog
        }
    }
}
