/*
 * Bottom sheet for a chosen contract, titled with a date or category line, with one side opening
 * contract details and the other opening the add-to-watchlist sheet. createFragment stores the
 * contract and its title in the arguments under fixed keys, and onViewCreated reads them back with
 * the same keys. onCreateViewGuarded must run first, because onViewCreated uses the root view it
 * stores. The sheet's window is set to span the width, sit at the bottom and leave the window
 * behind undimmed and touchable.
 */
package sab.gt.activity.caltelor

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView

import app.clicks.ContractItem
import app.config.AppServices
import app.contract.state.ContractSelectedParcelable
import app.shared.ui.TwsBottomSheetDialogFragment
import app.shared.util.BaseUIUtil
import app.shared.util.ThemeUtils
import app.watchlist.QuotePersistentItem

import sab.gt.app.R
import sab.gt.fragment.addtowatchlists.AddToWatchlistsBottomSheetDialogFragment
import app.shared.activity.login.LanguageManager

import text.CoreUtils

import java.text.DateFormat
import java.text.SimpleDateFormat

class CalteLorBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {

    private lateinit var m_content: View
    private lateinit var m_contract: ContractSelectedParcelable
    private lateinit var m_contractDate: String

    override fun getTheme(): Int {
        // The style follows the current dark-mode setting of the context.
        return if (ThemeUtils.isDarkMode(requireContext())) R.style.TwsBottomSheetDialogTheme_Dark
        else R.style.TwsBottomSheetDialogTheme_Light
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.futures_spread_submit_dlg, container, false).also {
            // Kept so onViewCreated can look up child views.
            m_content = it!!
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both keys must match those written in createFragment; a missing contract throws here
        // through the non-null assertion.
        m_contract = requireArguments().getParcelable("sab.gt.contractdetails.data")!!
        // A missing title falls back to an empty string.
        m_contractDate = requireArguments().getString("sab.gt.activity.futures.contract_date", "")!!

        m_content.findViewById<TextView>(R.id.title).text = BaseUIUtil.bidiWrapDefault(m_contractDate)

        // Set up click listeners
        m_content.findViewById<View>(R.id.left_side_container).setOnClickListener {
            openQuoteDetails(m_contract)
            dismiss()
        }

        m_content.findViewById<View>(R.id.right_side_container).setOnClickListener {
            // Launch add to watchlist bottom sheet
            val fm = fragmentManager
            // With no fragment manager the watchlist sheet is skipped, but the sheet is still
            // dismissed.
            fm?.let {
                AddToWatchlistsBottomSheetDialogFragment.show(m_contract.quoteItem, it)
            }
            dismiss()
        }

        // Let touches outside the sheet reach the window behind it, without dimming it
        dialog?.window?.let { window ->
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            window.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            )
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            window.attributes.gravity = Gravity.BOTTOM
        }
    }

    private fun openQuoteDetails(contract: ContractSelectedParcelable?) {
        val context = activity
        if (context != null) {
            val intent = Intent(context, AppServices.instance().contractDetailsActivity())
            // Uses the same key as the fragment arguments for the contract parcelable.
            intent.putExtra("sab.gt.contractdetails.data", contract)
            intent.putExtra("sab.gt.activity.transparent", true)
            startActivity(intent)
        } else {
            // Without an activity no intent is started and only an error is logged.
            logger().err("Activity is null for CalteLorFragment")
        }
    }

    companion object {
        const val TAG = "CalteLorBottomSheetDialogFragment"

        @JvmStatic
        fun newInstance(contract: ContractItem, quoteItem: QuotePersistentItem?): CalteLorBottomSheetDialogFragment {
            // Goes through createFragment, so a null quoteItem throws IllegalArgumentException.
            return createFragment(contract, quoteItem)
        }


        fun formatTitle(contract: ContractItem): String {
            // Dates are formatted as "MMM dd yyyy" in the app locale.
            val df: DateFormat = SimpleDateFormat("MMM dd yyyy", LanguageManager.getAppLocale())
            // With no category the title becomes "<start> <lDesc> - <end> <rDesc>", each
            // description cut to its first three characters, so "Lorem" gives "Lor"; an empty
            // description leaves a double space. A non-empty category is returned unchanged.
            return if (CoreUtils.isEmpty(contract.getCategory()))
                df.format(contract.getStartDate()) + " " + (if (CoreUtils.isEmpty(contract.lDesc())) "" else contract.lDesc().take(3)) + " - " + df.format(contract.getEndDate()) + " " + (if (CoreUtils.isEmpty(contract.rDesc())) "" else contract.rDesc().take(3))
            else contract.getCategory()!!
        }
        fun createFragment(contract: ContractItem, contractDetails: QuotePersistentItem?): CalteLorBottomSheetDialogFragment {
            if (contractDetails == null) {
                throw IllegalArgumentException("Missed required contractDetails argument for CalteLorBottomSheetDialogFragment")
            }
            val fragment = CalteLorBottomSheetDialogFragment()
            val args = Bundle()
            args.putParcelable("sab.gt.contractdetails.data", ContractSelectedParcelable( contractDetails))
            args.putString("sab.gt.activity.futures.contract_date", formatTitle(contract))
            fragment.arguments = args
            return fragment
        }
    }
}
