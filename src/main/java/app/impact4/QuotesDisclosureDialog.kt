/*
 * Alert dialog whose only content is the quotes-disclosure layout, inflated without a parent and
 * set as its view.
 */
package app.impact4

import android.content.Context
import android.view.LayoutInflater
import sab.gt.app.R
import shared.app.BaseAlertDialog

class QuotesDisclosureDialog(context: Context) : BaseAlertDialog(context) {
    init {
        val contentView = LayoutInflater.from(context).inflate(R.layout.impact_list_quotes_disclosure_dialog, null)
        setView(contentView)
    }
}
