/*
 * Shows a bottom sheet alert with a message, an optional title and an optional close button. The
 * factory methods pack these values into the fragment arguments. onViewCreated reads them back
 * after onCreateViewGuarded inflates the layout, so the alert text lives only in the arguments.
 */
package app.shared.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.StringRes
import app.compat.AndroidResources
import res.LayoutIds
import res.ViewIds

class AlertBottomSheetDialog : TwsBottomSheetDialogFragment() {
    companion object {
        private const val TITLE = "title"
        private const val MESSAGE = "message"
        private const val SHOW_CLOSE_BUTTON = "show_close"
        const val ALERT_NOT_PROD_ACCOUNT = "Alert-NotProdAccount"
        const val ALERT_QUOTE_INFO_PERMISSIONS_TOOLTIP = "Alert-QuoteInfoPermissionsTooltip"

        @JvmStatic
        fun createFragment(
            message: String?,
            title: String? = null,
            showCloseButton: Boolean = false
        ): AlertBottomSheetDialog = AlertBottomSheetDialog().also {
            val args = Bundle()
            args.putString(MESSAGE, message)
            // The title key is written only when a title is given, so a null title leaves the
            // title view at the visibility the layout declares.
            title?.let { args.putString(TITLE, it) }
            args.putBoolean(SHOW_CLOSE_BUTTON, showCloseButton)
            it.arguments = args
        }

        /**
         * The string resource is resolved here, so the arguments hold the text itself, with no
         * title and no close button.
         */
        @JvmStatic
        fun createFragment(@StringRes stringId: Int): AlertBottomSheetDialog =
            createFragment(AndroidResources.getString(stringId))
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(LayoutIds.alert_bottom_sheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView?>(ViewIds.infoText)?.text = arguments?.getString(MESSAGE)
        arguments?.getString(TITLE)?.let {
            view.findViewById<TextView?>(ViewIds.alert_title)?.apply {
                visibility = View.VISIBLE
                text = it
            }
        }
        // getBoolean yields false when the key is absent, so missing arguments keep the close
        // button hidden.
        if (arguments?.getBoolean(SHOW_CLOSE_BUTTON) == true) {
            view.findViewById<View?>(ViewIds.close_button)?.apply {
                visibility = View.VISIBLE
                setOnClickListener { dismiss() }
            }
        }
    }
}
