/*
 * Shows a bottom sheet explaining why trading is restricted, using its own layout on top of the
 * shared base dialog; callers build it through newInstance, which puts the reason text into the
 * fragment arguments.
 */
package sab.gt.impact.contractdetails3.components

import android.os.Bundle
import android.view.View
import app.activity.contractdetails.BaseTradingRestrictedBottomSheetDialog
import sab.gt.app.R

class ImpactTradingRestrictedBottomSheetDialog: BaseTradingRestrictedBottomSheetDialog() {

    override fun layoutResource(): Int =
        R.layout.impact_trading_restriction_bottom_sheet_dialog

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The layout must contain a view with this id, or the listener call fails on a missing
        // view.
        view.findViewById<View>(R.id.dismiss).setOnClickListener { dismiss() }
    }

    companion object {
        @JvmStatic
        fun newInstance(tradeIneligibilityReasons: CharSequence): BaseTradingRestrictedBottomSheetDialog =
            ImpactTradingRestrictedBottomSheetDialog().also { dialog ->
                dialog.arguments = Bundle().apply {
                    // The reasons are stored in the arguments rather than a field, so Android
                    // restores them when it recreates the dialog.
                    putCharSequence("TRADING_INELIGIBILITY_REASONS", tradeIneligibilityReasons)
                }
            }
    }
}
