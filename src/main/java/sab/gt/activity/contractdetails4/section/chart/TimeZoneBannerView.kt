/*
 * Wraps an already-inflated banner view and routes its buttons to the listener: the close and
 * maybe-later buttons both call the dismiss callback, and the try-it-out button calls the
 * try-it-out callback. setBannerVisible shows the banner or removes it from layout.
 */
package sab.gt.activity.contractdetails4.section.chart

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import sab.gt.app.R

class TimeZoneBannerView(
    val rootView: View,
    val listener: TimeZoneBannerListener
) {

    interface TimeZoneBannerListener {
        fun onChartExchangeTimeZoneDiscoverabilityBannerDismissClicked()
        fun onChartExchangeTimeZoneDiscoverabilityBannerTryItOutClicked()
        fun onShownToUser()
    }

    val closeButton: ImageView = rootView.findViewById(R.id.ivCross)
    val tryItOutButton: TextView = rootView.findViewById(R.id.tvTryItOut)
    val maybeLaterButton: TextView = rootView.findViewById(R.id.tvMaybeLater)

    init {
        maybeLaterButton.setOnClickListener {
            listener.onChartExchangeTimeZoneDiscoverabilityBannerDismissClicked()
        }

        closeButton.setOnClickListener {
            listener.onChartExchangeTimeZoneDiscoverabilityBannerDismissClicked()
        }

        tryItOutButton.setOnClickListener {
            listener.onChartExchangeTimeZoneDiscoverabilityBannerTryItOutClicked()
        }
    }


    /**
     * onShownToUser fires on every call with true, even when the banner was already visible; a
     * call with false fires nothing.
     */
    fun setBannerVisible(visible: Boolean) {
        rootView.visibility = if (visible) View.VISIBLE else View.GONE
        if (visible) {
            listener.onShownToUser()
        }
    }
}
