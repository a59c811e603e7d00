/*
 * Shows a disclaimer in a bottom sheet with an OK button that dismisses it. newInstance puts the
 * message, as an HTML string, into the arguments bundle, and onViewCreated turns it into spanned
 * text. The dialog must be built through newInstance, because requireArguments throws when no
 * arguments are set.
 */
package sab.gt.impact.fyi

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.shared.ui.TwsBottomSheetDialogFragment
import app.shared.util.BaseUIUtil
import sab.gt.app.R

class ImpactDisclaimerBottomSheetDialog : TwsBottomSheetDialogFragment() {
    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.impact_fyi_disclaimer_bottom_sheet_dialog_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val okBtn = view.findViewById<View>(R.id.ok_button)
        okBtn.setOnClickListener {
            dismiss()
        }

        // getString returns null when the key is missing; newInstance always sets it.
        val msg = requireArguments().getString(BUNDLE_KEY_DISCLAIMER_MESSAGE)

        val disclaimerTextView = view.findViewById<TextView>(R.id.fyi_disclaimer_text)
        // The SPANNABLE buffer type keeps the formatting that came from the HTML conversion.
        disclaimerTextView.setText(BaseUIUtil.htmlToSpanned(msg), TextView.BufferType.SPANNABLE)
    }

    companion object {
        private const val BUNDLE_KEY_DISCLAIMER_MESSAGE = "BUNDLE_KEY_DISCLAIMER_MESSAGE"

        fun newInstance(disclaimerMessage: String) : TwsBottomSheetDialogFragment {
            return ImpactDisclaimerBottomSheetDialog().apply {
                arguments = Bundle().apply {
                    putString(BUNDLE_KEY_DISCLAIMER_MESSAGE, disclaimerMessage)
                }
            }
        }
    }
}
