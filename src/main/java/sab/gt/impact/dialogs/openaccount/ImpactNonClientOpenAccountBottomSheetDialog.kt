/*
 * Another account-opening sheet that gives the base sheet its own layout and button label and
 * fills one extra text view with a formatted string.
 */
package sab.gt.impact.dialogs.openaccount

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.annotation.StringRes

import res.LayoutIds
import res.StringIds2
import res.ViewIds

import app.compat.AndroidResources
import app.shared.ui.TwsBottomSheetDialogFragment

internal class ImpactNonClientOpenAccountBottomSheetDialog : ImpactBaseFinishApplicationBottomSheet() {

    @LayoutRes
    override fun layoutId(): Int {
        return LayoutIds.D0
    }

    @StringRes
    override fun actionButtonLabel(): Int {
        return StringIds2.gi
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        // The backslash makes the argument the literal text ${mobileTws} rather than a Kotlin
        // string template.
        view.findViewById<TextView>(ViewIds.tf)
            .setText(AndroidResources.getStringWithArgs(StringIds2.hi, "\${mobileTws}"))
    }

    companion object {
        @JvmStatic
        fun newInstance(): TwsBottomSheetDialogFragment {
            // Needs no arguments, unlike the complete-application sheet, which reads its headline
            // from them.
            return ImpactNonClientOpenAccountBottomSheetDialog()
        }
    }
}
