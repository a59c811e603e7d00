/*
 * Builds full-chart telemetry records that say which kind of chart was used, and keeps a
 * process-wide on/off flag that create does not read; callers pass the flag in.
 */
package telemetry

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Only fullChart carries Gson's Expose and SerializedName annotations, so it is serialized as
 * full_chart.
 */
data class TradingViewTelemetryHolder(val component: String, val action: String, @Expose @SerializedName("full_chart") private val fullChart: String) {


    companion object {
        private var fullChartEnabled = false

        @JvmStatic
        fun isEnabled(): Boolean {
            return fullChartEnabled
        }

        @JvmStatic
        fun enable() {
            setEnabled(true)
        }

        @JvmStatic
        fun disable() {
            setEnabled(false)
        }

        fun setEnabled(isEnabled: Boolean) {
            fullChartEnabled = isEnabled
        }

        @JvmStatic
        fun create(isFullChartEnabled: Boolean, component: String): TradingViewTelemetryHolder {
            // For example, create(true, "x") yields "webapp_chart" and create(false, "x") yields
            // "native_chart"; the action is always fixed.
            val chartSource: String = if (isFullChartEnabled) "webapp_chart" else "native_chart"

            return TradingViewTelemetryHolder(component, "full_chart_telemetry", chartSource)
        }
    }

}
