package app.login.telemetry

import control.TelemetryManager

/**
 * Telemetry of taps in the menus and tool screens, sent as events of the "menu" component
 * through the session's telemetry (TelemetryManager2.logEvent).
 */
object MenuTelemetry {
    @JvmStatic
    val instance: MenuTelemetry
        get() = this

    private fun log(event: String) {
        TelemetryManager.getService()?.getTelemetry()?.logEvent("menu", event)
    }

    @JvmStatic
    fun reportTradingPermissionTapped() = log("trading_permission_tapped")

    @JvmStatic
    fun reportOptionsToolsOpened() = log("options_tools_opened")
}
