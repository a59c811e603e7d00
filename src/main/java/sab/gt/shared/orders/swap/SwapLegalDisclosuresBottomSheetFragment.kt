/*
 * Bottom sheet that shows one of three HTML disclosure texts, chosen from a boolean argument and
 * whether the build is mobile. show creates the fragment, stores the flag in its arguments and
 * displays it. onCreateViewGuarded reads the flag back, formats the chosen string with a single
 * literal argument and renders the result as spannable HTML.
 */
package sab.gt.shared.orders.swap

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import app.compat.AndroidResources
import control.Control
import res.LayoutIds
import res.StringIds2
import res.ViewIds
import app.shared.ui.TwsBottomSheetDialogFragment

class SwapLegalDisclosuresBottomSheetFragment : TwsBottomSheetDialogFragment() {

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val root = inflater.inflate(LayoutIds.swap_legal_disclosures_sheet, container, false)
        // A missing argument falls back to false, which selects one of the swap disclosure
        // variants.
        val isExchange = requireArguments().getBoolean(IS_EXCHANGE_DISCLOSURE, false)
        (root.findViewById<View>(ViewIds.legal_disclosures_text) as TextView).setText(
            Html.fromHtml(
                AndroidResources.getStringWithArgs(
                    if (isExchange) {
                        // The exchange text takes precedence over the build check; only
                        // non-exchange sheets differ between mobile and other builds.
                        StringIds2.exchange_legal_disclosures
                    } else if (Control.isMobileBuild()) {
                        StringIds2.swap_legal_disclosures_mobile
                    } else {
                        StringIds2.swap_legal_disclosures
                    },
                    "\${mobileTws}"
                )
            ),
            TextView.BufferType.SPANNABLE,
        )
        return root
    }

    companion object {
        fun show(fragmentManager: FragmentManager, isExchange: Boolean) {
            val fragment = SwapLegalDisclosuresBottomSheetFragment()
            fragment.arguments = Bundle().apply {
                putBoolean(IS_EXCHANGE_DISCLOSURE, isExchange)
            }
            fragment.show(fragmentManager, "")
        }

        /**
         * Argument key shared by show and onCreateViewGuarded; both must use it for the flag to
         * reach the view.
         */
        private const val IS_EXCHANGE_DISCLOSURE: String =
            "sab.gt.mfund.exchange.disclosure.isexchange"
    }
}
