package app.activity.orders.orderconditions

/**
 * A time zone by its id (as java.util.TimeZone names it), the value TimeZoneChangeDetector reports: the contract's
 * exchange time zone, or the local one when the request times out.
 */
data class NavMenuHost(val id: String)
