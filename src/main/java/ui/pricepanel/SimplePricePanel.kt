/*
 * Minimal price panel that shows only a label and the last price, with the info listener on its
 * icon; snapshot state is ignored.
 */
package ui.pricepanel

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.compat.AndroidResources
import control.Record
import sab.gt.app.R

class SimplePricePanel(pricePanelView: View) : PricePanel {
    private val priceLabel: TextView = pricePanelView.findViewById(R.id.priceLabel)
    private val lastPriceView: TextView = pricePanelView.findViewById(R.id.lastPriceField)
    private val infoIcon: ImageView = pricePanelView.findViewById(R.id.priceInfoIcon)

    override fun setLabel(text: String?) {
        // A null text leaves the current label unchanged; otherwise the label becomes the text, a
        // space and the localized suffix.
        if (text != null) {
            val label = AndroidResources.getString(R.string.IMPACT_PRICE_X)
            val labelText = "$text $label"
            priceLabel.text = labelText
        }
    }

    override fun setSnapshot(snapshot: Record) = Unit
    override fun setInfoClickListener(listener: View.OnClickListener) {
        infoIcon.setOnClickListener(listener)
    }

    /**
     * Only the last price is shown, formatted by the shared formatPrice; a null record does
     * nothing.
     */
    override fun updateFromRecord(record: Record?) {
        record?.let {
            lastPriceView.text = formatPrice(it)
        }
    }
}
