/*
 * Makes a switch that asks for confirmation before turning on: onAttached builds a bottom-sheet
 * dialog from the current FragmentActivity, and onClick shows it rather than toggling while the
 * switch is off.
 */
package sab.gt.shared.activity.config

import android.app.Activity
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import app.compat.AndroidResources
import res.StringIds2
import android.content.Context
import app.shared.persistent.AppConfig
import app.shared.ui.SwitchBackToNewBottomSheetDialogFragment
import app.config.AppServices

class RevertToLegacySwitchPreference protected constructor(context: Context) : TwsSwitchPreference(context) {
    var dialog: ConfirmDialogController? = null

    override fun onAttached() {
        super.onAttached()
        val activity: Activity? = AppServices.getCurrentActivity()
        if (activity is FragmentActivity) {
            val title: String = this.title.toString()
            val manager: FragmentManager = activity.getSupportFragmentManager()
            this.dialog = SwitchBackToNewBottomSheetDialogFragment(manager, title)
            val empressStringTitle: String = AndroidResources.getString(StringIds2.revertToLegacyTitle)
            // Callbacks are set only when the title contains the revert-to-legacy string;
            // otherwise the dialog exists unconfigured.
            if (title.contains(empressStringTitle)) {
                val dialog = this.dialog
                if (dialog != null) {
                    val config = AppConfig.instance
                    dialog.setShouldShow { config.getNewOptionChainsReverFirstTime() }
                    dialog.setOnAccepted {
                        // Calls the inherited onClick, not this class's, so accepting toggles the
                        // switch without reopening the dialog, then clears the first-time flag.
                        super@RevertToLegacySwitchPreference.onClick()
                        config.setNewOptionChainsReverFirstTime(false)
                    }
                    dialog.setOnRejected(null)
                }
            }
        }
    }

    public override fun onClick() {
        val dialog = this.dialog
        // If no FragmentActivity was current at attach time, dialog is null and clicks toggle
        // directly.
        if (!isChecked() && dialog != null) {
            dialog.show()
        } else {
            super.onClick()
        }
    }
}
