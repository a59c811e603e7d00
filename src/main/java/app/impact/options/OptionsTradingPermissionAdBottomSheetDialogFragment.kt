/*
 * Shows a bottom sheet that offers to request options trading permission. Tapping its button opens
 * the trading-permissions flow for the options security type, closes the sheet, and reports the
 * tap to telemetry.
 */
package app.impact.options

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import app.contract2.SecType
import app.activity.contractdetails.SsoTradingUtils
import sab.gt.app.R
import app.shared.ui.TwsBottomSheetDialogFragment
import app.login.telemetry.MenuTelemetry

class OptionsTradingPermissionAdBottomSheetDialogFragment public constructor() :
    TwsBottomSheetDialogFragment() {
    /**
     * Companion object for creating a new instance of the OptionsTradingPermissionAdBottomSheetDialogFragment class.
     */
    companion object {
        /**
         * A tag for the Fragment.
         */
        const val TAG = "OptionsTradingPermissionAdBottomSheetDialogFragment"

        /**
         * Creates a new instance of [OptionsTradingPermissionAdBottomSheetDialogFragment].
         * @return The new instance.
         */
        @JvmStatic
        fun newInstance(): OptionsTradingPermissionAdBottomSheetDialogFragment {
            // newInstance and create both return a new fragment with no arguments bundle.
            return create()
        }
        fun create(): OptionsTradingPermissionAdBottomSheetDialogFragment {
            return OptionsTradingPermissionAdBottomSheetDialogFragment()
        }
    }

    override fun onCreateViewGuarded(
        layoutInflater: LayoutInflater,
        parent: ViewGroup?,
        bundle: Bundle?
    ): View {
        // attachToRoot is false, so the view is returned unattached to parent.
        val v: View = layoutInflater.inflate(
            R.layout.impact_options_trading_permission_bottom_dialog_fragment,
            parent,
            false
        )

        v.findViewById<Button>(R.id.request_permission).setOnClickListener {
            // The request carries a single "sectype" entry holding the options security type's
            // code.
            SsoTradingUtils.openTradingPermissions(
                activity,
                mutableMapOf("sectype" to SecType.OPTIONS.code())
            )
            // The sheet is dismissed before the telemetry call, so the report is sent after the
            // dismiss request.
            dismiss()
            MenuTelemetry.instance.reportTradingPermissionTapped()
        }

        return v
    }
}
