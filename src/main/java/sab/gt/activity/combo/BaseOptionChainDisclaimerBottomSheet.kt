/*
 * Shows a bottom sheet with an options chain disclaimer that the user cannot dismiss by tapping
 * outside or pressing back. Subclasses supply the layout and a dialog id. The body is HTML built
 * from a string resource and two FAQ links. The accept button clears the flag for that dialog id
 * and then dismisses the sheet.
 */
package sab.gt.activity.combo

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentTransaction
import app.compat.AndroidResources
import app.dialogs.BaseInfoDialog
import sab.gt.app.R
import app.shared.ui.TwsBottomSheetDialogFragment
import app.shared.ui.component.LinkTextView
import app.shared.util.MobileTool

abstract class BaseOptionChainDisclaimerBottomSheet : TwsBottomSheetDialogFragment() {

  /**
   * The layout must contain a LinkTextView with id body, because that lookup is not null-checked.
   */
  abstract fun layoutId() : Int
  /**
   * Id passed to BaseInfoDialog.clearFlag when the user accepts.
   */
  abstract fun dialogId() : Int

  /**
   * Prevents closing bottom sheet dialog.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    this.isCancelable = false
  }

  override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    return inflater.inflate(layoutId(), container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // The two FAQ URLs fill the string's format arguments in this order.
    val bodyTextHtml = AndroidResources.getFormattedString(R.string.IMPACT_OPTION_CHAIN_DISCLAIMER_2,
        faqTwsLink("options_profit_probability_calculation"),
        faqTwsLink("options_wizard_aggressive")
    )

    view.findViewById<LinkTextView>(R.id.body).text = Html.fromHtml(bodyTextHtml, Html.FROM_HTML_MODE_LEGACY)

    // If the layout has no accept button, the safe call sets no listener.
    view.findViewById<View>(R.id.i_understand_and_accept)?.setOnClickListener {
      // Mark this bottom sheet dialog as shown so it is not shown again.
      BaseInfoDialog.clearFlag(dialogId())
      dismiss()
    }
  }

  /**
   * Only the FragmentManager-based show overload may be used; this one always throws.
   */
  override fun show(transaction: FragmentTransaction, tag: String?): Int {
    throw UnsupportedOperationException("Use show(FragmentManager, String) method to show bottom dialog.")
  }

  /**
   * Example: "options_wizard_aggressive" gives the FAQ base URL followed by
   * "/options_wizard_aggressive".
   */
  private fun faqTwsLink(faqPageName: String): String {
    return MobileTool.FAQ.url() + "/" + faqPageName
  }
}
