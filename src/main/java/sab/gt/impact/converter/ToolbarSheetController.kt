/*
 * Keeps one ImpactAccountSheet for each toolbar of the host and tracks them so they can be
 * refreshed or unregistered. Each public call does nothing when the chooser was disabled at
 * construction. Sheets expand on open only on the first show of an instance that was not restored,
 * and only when the current account needs selection.
 */
package sab.gt.impact.converter

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import control.Control
import app.shared.account.chooser.Oe2AccountBottomSheetDialogFragment
import app.shared.ui.TwsToolbar

/**
 * Manages Impact account bottom sheets that are attached to the host's toolbars:
 * creation, refresh and cleanup.
 */
class ToolbarSheetController(
    private val host: ToolbarHost
) {

    interface ToolbarHost {
        fun activity(): FragmentActivity
        /** Toolbars that each get an account sheet. */
        fun getTwsToolbars(): List<TwsToolbar>
    }

    /**
     * Read once, so any later change to the chooser setting is not seen by this instance.
     */
    private val disabled = Control.getInstance().getAllocationHolder().isChooserDisabled()
    private val sheets = mutableListOf<ImpactAccountSheet>()
    /**
     * Built once when the controller is created, so its primary action reflects the account that
     * was current at that moment.
     */
    private val defaultDialogData = ImpactAccountSheet.createDialogData()
    private var firstShow = true


    fun showSheets(data: Oe2AccountBottomSheetDialogFragment.ChooserArgs) {
        if (disabled) return
        sheets.clear()
        val activity = host.activity()
        // On a fresh instance whose account needs selection, the first call expands every sheet
        // and later calls expand none. For restoreState to suppress expansion, it must run before
        // this call.
        val shouldExpandOnShow = firstShow && Control.getInstance().currentAccount?.needsAccountSelection() == true
        firstShow = false
        host.getTwsToolbars().forEach { toolbar ->
            ImpactAccountSheet(
                activity,
                toolbar,
                data,
                shouldExpandOnShow
            ).apply {
                setup()
                sheets += this
            }
        }
    }
    fun dismissSheets() {
        if (disabled) return
        sheets.forEach(ImpactAccountSheet::unregisterListener)
        sheets.clear()
    }

    /**
     * Reaches only the sheets from the last showSheets call; after dismissSheets the list is empty
     * and this does nothing.
     */
    fun refreshSheets() {
        if (disabled) return
        sheets.forEach { sheet ->
            sheet.setSuppressed(true)
            sheet.updateHeaderVisibility()
        }
    }

    fun restoreState(savedInstanceState: Bundle?) {
        if (disabled) return
        firstShow = savedInstanceState == null
    }

    fun onStop() {
        dismissSheets()
    }

    fun onDestroy() {
        dismissSheets()
    }

    fun showDefaultSheets() {
        showSheets(defaultDialogData)
    }

}
