/*
 * Dialog showing an HTML-formatted deposit message that may contain a "find out more" link, with
 * one button that closes it. The link URL comes from the findOutMoreURL field, which is read when
 * the view is created, so it has to be set on the instance before it is shown. The companion show
 * creates the dialog without setting that field, so that path shows the message without the link,
 * and it opens nothing if a dialog with TAG is already attached.
 */
package sab.gt.impact.navigation

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.FragmentManager
import app.compat.AndroidResources
import sab.gt.app.R
import sab.gt.shared.activity.launcher.BaseDialogFragment
import app.shared.ui.component.LinkTextView

class HSBCDepositDialogFragment : BaseDialogFragment() {

    /**
     * Assigned in onCreateViewGuarded; onViewCreatedGuarded relies on that having run first.
     */
    private lateinit var messageTextview: LinkTextView
    /**
     * A plain field, not an argument, so it is null again if the fragment manager recreates the
     * dialog.
     */
    var findOutMoreURL: String? = null

    override fun logPrefix(): String = LOG_PREFIX

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.impact_hsbc_deposit_dialog, container, false)

        messageTextview = view.findViewById(R.id.message_linktextview)
        val okButton: Button? = view.findViewById(R.id.dismiss_button)

        okButton?.setOnClickListener { dismissAllowingStateLoss() }

        return view
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)

        val url: String? = findOutMoreURL

        // A null or empty URL leaves the link part of the message empty instead of formatting the
        // link string.
        val formattedURL = if (url.isNullOrEmpty()) {
            ""
        } else {
            AndroidResources.getFormattedString(R.string.FIND_OUT_MORE_LINK, url)
        }

        val text = AndroidResources.getFormattedString(R.string.HSBC_DEPOSIT_MESSAGE, formattedURL)
        // Compact mode separates block-level HTML elements with single line breaks.
        val spanned = Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT)
        messageTextview.text = spanned
    }

    companion object {
        const val TAG = "HSBC_DEPOSIT_DIALOG_FRAGMENT"
        const val LOG_PREFIX = "HSBC deposit dialog"

        fun show(fragmentManager: FragmentManager) {
            // The tag check stops a second tap from stacking another copy of the dialog.
            if (fragmentManager.findFragmentByTag(TAG) == null) {
                val fragment = HSBCDepositDialogFragment()
                fragment.show(fragmentManager, TAG)
            }
        }
    }

}
