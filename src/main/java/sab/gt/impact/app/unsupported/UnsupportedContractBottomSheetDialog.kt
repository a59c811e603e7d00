package sab.gt.impact.app.unsupported

import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.fragment.app.FragmentActivity
import app.compat.AndroidResources
import app.flags.IntFlags
import app.flags.MarketDataField
import control.Record
import sab.gt.app.R

/**
 * Sheet shown for a contract this app can not trade or show: names the contract and offers to open
 * the broker's full trading app.
 */
class UnsupportedContractBottomSheetDialog : ImpactBaseUnsupportedBottomSheetDialog() {

    override fun layoutResId(): Int = R.layout.impact_unsupported_account_dialog
    override fun title(): String? = arguments?.getString(TITLE)
    override fun subTitle(): String? = arguments?.getString(SUBTITLE)
    override fun message(): String? = AndroidResources.getString(R.string.DETAILS_NOT_SUPPORTED_HINT)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.ua_open_ibkr_mobile)?.apply {
            text = openATWSText()
            visibility = if (hasParentATWSPackage()) View.VISIBLE else View.GONE
            setOnClickListener {
                openATWSorGooglePlay(activity)
                dismiss()
            }
        }
    }

    companion object {
        private const val TAG = "ImpactUnsupportedContract"
        private const val TITLE = "ImpactUnsupportedContract.Title"
        private const val SUBTITLE = "ImpactUnsupportedContract.Subtitle"

        /** The record fields the sheet shows; a caller subscribes them before showing it. */
        @JvmStatic
        fun requiredMktData(): IntFlags =
            IntFlags(MarketDataField.SYMBOL, MarketDataField.COMPANY_NAME, MarketDataField.SEC_TYPE)

        /** Shows the sheet for the record, unless one is already showing. */
        @JvmStatic
        fun showDialog(activity: FragmentActivity?, record: Record?) {
            val fm = activity?.supportFragmentManager ?: return
            if (fm.findFragmentByTag(TAG) != null || fm.isStateSaved) {
                return
            }
            UnsupportedContractBottomSheetDialog().apply {
                arguments = Bundle().apply {
                    putString(TITLE, record?.getSymbol())
                    putString(SUBTITLE, record?.getDescription1())
                }
            }.show(fm, TAG)
        }
    }
}
