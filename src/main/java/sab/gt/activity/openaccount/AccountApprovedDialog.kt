/*
 * Shows a dialog that the user cannot cancel, with a message, an image and up to two buttons whose
 * texts come from the fragment arguments. Both buttons report to this fragment, and a listener
 * sends the first callback to open the url argument and the second to dismiss.
 */
package sab.gt.activity.openaccount

import android.app.Dialog
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.client.Client
import control.AllowedFeatures
import sab.gt.app.R
import app.shared.activity.orders.ManualCancelTimeDialog
import app.shared.ui.AlertDialogFragment
import app.shared.util.ThemeUtils

class AccountApprovedDialog : AlertDialogFragment() {
    companion object {
        /**
         * This is the argument key for the link opened by the first callback. The other arguments
         * use the literal keys "message", "positiveButton" and "negativeButton".
         */
        val urlKey = "url"
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        // Back presses and taps outside the dialog do not close it, so only the button callbacks
        // end it.
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = layoutInflater.inflate(R.layout.impact_account_approved_dialog, null)
        val message = requireArguments().getString("message")
        val positiveButton = requireArguments().getString("positiveButton")
        val negativeButton = requireArguments().getString("negativeButton")
        val url = requireArguments().getString(urlKey)
        val builder = AlertDialog.Builder(requireContext())
        view.findViewById<TextView>(R.id.text).text = message
        val image = view.findViewById<ImageView>(R.id.image)
        // Internal builds choose between two images by dark mode, and all other builds use one
        // fixed image.
        image.setImageResource(
            if (AllowedFeatures.isInternalBuild()) {
                if (ThemeUtils.isDarkMode(requireContext())) {
                    R.drawable.ic_congrats_impact_d
                } else {
                    R.drawable.ic_congrats_impact_l
                }
            } else {
                R.drawable.ic_congrats_ibkr_mobile
            }
        )
        builder.setView(view)
        // Each button is added only when its text argument is present, and this fragment is the
        // click listener for both.
        if (positiveButton != null) {
            builder.setPositiveButton(positiveButton, this)
        }
        if (negativeButton != null) {
            builder.setNegativeButton(negativeButton, this)
        }
        // The first callback opens the message's first action link (the url argument), as every
        // server message action is opened (ServerMessageDisplay.openMessageItemLink: a tool link
        // such as the live re-login switches the account); the second dismisses the dialog.
        setOnAlertDialogFragmentListener(ManualCancelTimeDialog.createOnAlertDialogFragmentListener({
            Client.getInstance().openUrl(url, true)
        }, { dialog!!.dismiss() }, null))
        return builder.create()
    }
}
