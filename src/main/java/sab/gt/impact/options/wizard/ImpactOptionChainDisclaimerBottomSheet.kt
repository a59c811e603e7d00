/*
 * Option chain disclaimer shown as a bottom sheet, built on the shared base with its own layout
 * and dialog id. That id is also the key BaseInfoDialog.isFlagged checks, so once it is flagged,
 * show() returns without showing anything. The companion supplies a tag and a factory for callers.
 */
package sab.gt.impact.options.wizard

import androidx.fragment.app.FragmentManager
import app.dialogs.BaseInfoDialog
import sab.gt.activity.combo.BaseOptionChainDisclaimerBottomSheet
import sab.gt.app.R
import app.shared.ui.TwsBottomSheetDialogFragment

class ImpactOptionChainDisclaimerBottomSheet : BaseOptionChainDisclaimerBottomSheet() {

    override fun dialogId(): Int = 192

    override fun layoutId(): Int = R.layout.impact_option_chain_disclaimer_bottom_sheet

    // Not shown again once the dialog id has been flagged
    override fun show(manager: FragmentManager, tag: String?) {
        if (!BaseInfoDialog.isFlagged(dialogId())) super.show(manager, tag)
    }

    companion object {
        val TAG = ImpactOptionChainDisclaimerBottomSheet::class.java.simpleName
        fun getTag(): String = TAG
        fun createSheet(): TwsBottomSheetDialogFragment = ImpactOptionChainDisclaimerBottomSheet()
    }
}
