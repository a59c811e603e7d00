/*
 * Lists the two chart time zone choices, each with a stored id, a display name fetched when the
 * enum initializes, and a web app URL value.
 */
package app.shared.activity.base

import app.compat.AndroidResources
import res.StringIds2

enum class ChartTimeZoneType(
        val id: String,
        val settingDisplayName: String,
        val webAppUrlParamValueName: String
) {
    EXCHANGE("EXCHANGE",
            AndroidResources.getString(StringIds2.chartTimeZoneExchange), "exchange"),
    LOCAL("LOCAL",
            AndroidResources.getString(StringIds2.chartTimeZoneLocal), "device");

    companion object {

        /** Falls back to [LOCAL] when no type has the given id. */
        @JvmStatic
        fun getById(typeId: String?): ChartTimeZoneType =
                entries.firstOrNull { it.id == typeId } ?: LOCAL

        /**
         * Unlike getById, returns null when no entry has that URL value, including for a null
         * name.
         */
        @JvmStatic
        fun getByWebAppUrlParamValueName(name: String?): ChartTimeZoneType? =
                entries.firstOrNull { it.webAppUrlParamValueName == name }
    }
}
