/*
 * Shared base for the account-opening bottom sheets. Subclasses supply a layout and a button
 * label; the base inflates that layout, wires the button to close the sheet and open the
 * complete-application flow, and fills the selling-points list. On dismissal it sets a login flag
 * for logged-in users and asks a feature-intro host activity to run its check.
 */
package sab.gt.impact.dialogs.openaccount

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.annotation.StringRes

import control.Control

import res.ViewIds

import sso.AssoAuthenticator

import app.alerts.DialogFactory
import app.shared.ui.TwsBottomSheetDialogFragment

internal abstract class ImpactBaseFinishApplicationBottomSheet : TwsBottomSheetDialogFragment() {

    @LayoutRes
    abstract fun layoutId(): Int

    @StringRes
    abstract fun actionButtonLabel(): Int

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(layoutId(), container, false)
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)

        val actionButton = view.findViewById<TextView>(ViewIds.gb)
        actionButton.setText(actionButtonLabel())
        actionButton.setOnClickListener {
            dismiss()
            AssoAuthenticator.openCompleteApplication(actionButton.context)
        }
        // The layout from layoutId must also contain the list view that setupList looks up.
        ArgumentsLogic.setupList(view)
    }

    override fun onDismiss(dialog: DialogInterface) {
        activity?.run {
            if (!isDestroyed && !isFinishing) {
                with (Control.instance()) {
                    if (isLoggedIn) {
                        // Once this flag is set,
                        // ImpactCompleteApplicationBottomSheetDialog.canBeShown returns false and
                        // that sheet closes on its next onResume.
                        isLoginFlag = true
                    }
                }
                if (this is DialogFactory.FeatureIntroHost) {
                    checkFeatureIntro()
                }
            }
        }
        super.onDismiss(dialog)
    }
}
