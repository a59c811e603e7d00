/*
 * Declares the price panel contract and a factory that inflates either a simplified or a full
 * layout into the container and wraps it in the matching implementation. The default formatters
 * are shared by both panels, so last price, quotes and sizes render alike.
 */
package ui.pricepanel

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.compat.AndroidResources
import control.Record
import sab.gt.app.R
import app.shared.activity.orders.OrderUtils
import app.shared.util.BaseUIUtil
import text.CoreUtils

interface PricePanel {

    fun setLabel(text: String?)
    fun setSnapshot(snapshot: Record)
    fun setInfoClickListener(listener: View.OnClickListener)
    fun updateFromRecord(record: Record?)

    companion object PricePanelFactory {

        // The layout is inflated without attaching and then added explicitly. The implementation
        // is built from the view with id pricePanel, found in the container afterwards.
        fun create(isSimplePanel: Boolean, context: Context?, pricePanelContainer: ViewGroup): PricePanel {
            return if (isSimplePanel) {
                pricePanelContainer.addView(
                    LayoutInflater.from(context).inflate(
                        R.layout.impact_price_panel_simplified,
                        pricePanelContainer,
                        false
                    )
                )
                SimplePricePanel(pricePanelContainer.findViewById(R.id.pricePanel))
            } else {
                pricePanelContainer.addView(
                    LayoutInflater.from(context).inflate(R.layout.impact_price_panel, pricePanelContainer, false)
                )

                FullPricePanel(pricePanelContainer.findViewById(R.id.pricePanel))
            }
        }
    }

    /**
     * An empty last price shows the N_A string. Otherwise the price is given currency formatting
     * when a currency code exists, flagged with the record's status code, and bidi-wrapped for
     * mixed text directions.
     */
    fun formatPrice(record: Record): CharSequence {
        val lastPrice = record.lastPrice
        return if (CoreUtils.isNotEmpty(lastPrice)) {
            val currencyCode = record.currency
            val lastPriceText: String? = if (CoreUtils.isNotEmpty(currencyCode)) {
                OrderUtils.formatCurrencyText(currencyCode, true, lastPrice, "")
            } else {
                lastPrice
            }
            val orderStatusCode = BaseUIUtil.getOrderStatusCode(record, record.statusCode, false)
            BaseUIUtil.bidiWrapDefault(BaseUIUtil.formatFlaggedText(orderStatusCode, lastPriceText.toString()))!!
        } else {
            AndroidResources.getString(R.string.N_A)!!
        }
    }

    /**
     * Same path as formatPrice but without the status flag; an empty quote shows N_A.
     */
    fun formatQuote(quote: String?, quoteIdentifier: String?): CharSequence = if (CoreUtils.isNotEmpty(quote)) {
        BaseUIUtil.bidiWrapDefault(if (CoreUtils.isNotEmpty(quoteIdentifier)) OrderUtils.formatCurrencyText(quoteIdentifier, true, quote, "") else quote)!!
    } else {
        AndroidResources.getString(R.string.N_A)!!
    }

    /**
     * Example: "100" gives " x 100" in left-to-right layouts and "100 x " in right-to-left ones;
     * an empty quantity gives "".
     */
    fun formatQuantity(quantity: String?): String = if (CoreUtils.isNotEmpty(quantity)) if (BaseUIUtil.isRtlLayout()) "$quantity x " else " x $quantity" else ""
}
