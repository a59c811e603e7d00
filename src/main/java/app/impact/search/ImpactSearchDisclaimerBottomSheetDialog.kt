/*
 * Shows a bottom sheet whose title and body text come from the fragment's arguments. The layout is
 * inflated, the two strings are read, and each is set on its TextView before the view is returned.
 */
package app.impact.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import sab.gt.app.R
import app.shared.ui.TwsBottomSheetDialogFragment

class ImpactSearchDisclaimerBottomSheetDialog : TwsBottomSheetDialogFragment() {
    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.impact_search_disclaimer_bottom_sheet,
                container, false)
        val args = arguments
        var dialogTitle = ""
        var dialogText = ""
        // Missing arguments or missing keys leave both strings empty, so the sheet still shows
        // with blank text and nothing throws.
        if (null != args) {
            dialogTitle = args.getString("sab.gt.activity.title") ?: ""
            dialogText = args.getString("sab.gt.activity.text") ?: ""
        }

        val title = view.findViewById<TextView>(R.id.title)
        val text = view.findViewById<TextView>(R.id.text)
        title.text = dialogTitle
        text.text = dialogText
        return view
    }
}
