/*
 * Shows a hint dialog with two buttons. Both buttons close it, and the impact-tooltip button also
 * asks the host context to show its impact tooltip, but only if that context implements the
 * listener interface.
 */
package app.shared.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import res.LayoutIds
import res.ViewIds
import shared.app.BaseAlertDialog

class HintDialog(context: Context) : BaseAlertDialog(context) {

    init {
        LayoutInflater.from(context).inflate(LayoutIds.hintDialog, null).also { view ->
            setView(view)

            view.findViewById<View>(ViewIds.impactTooltipButton).setOnClickListener {
                dismiss()
                // The dialog is dismissed first, so the tooltip opens after it. If the context
                // does not implement the listener, this button only dismisses.
                if (context is BaseTooltipWindow.ImpactTooltipListener) {
                    context.showImpactTooltip()
                }
            }
            view.findViewById<View>(ViewIds.hintDismissButton).setOnClickListener {
                dismiss()
            }
        }
    }
}
