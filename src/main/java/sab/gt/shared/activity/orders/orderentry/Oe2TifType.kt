/*
 * Defines the selectable time-in-force choices for order entry and converts them to and from
 * RoutingSpec requests. Six shared companion instances each pair a TimeInForce code and a position
 * index with a title, a description resource and an icon. Titles become text when the companion
 * first loads, while descriptions stay resource ids so adapters can format them later with
 * arguments. fromRequest maps known routes back to those same instances, so callers such as
 * TifAdapter can compare with == by identity.
 */
package sab.gt.shared.activity.orders.orderentry

import app.compat.AndroidResources
import orders.RoutingSpec
import orders.TimeInForce
import res.Drawables
import res.StringIds2

class Oe2TifType(
    val tif: String,
    val index: Int,
    override val title: String,
    override val descriptionResource: Int,
    override val iconResource: Int
) : SelectableItem {

    companion object {
        val DAY = Oe2TifType(
            TimeInForce.DAY.code,
            0,
            AndroidResources.getString(StringIds2.tifDayTitle),
            StringIds2.tifDayDescription,
            Drawables.tifDay
        )

        val GTC = Oe2TifType(
            TimeInForce.GTC.code,
            1,
            AndroidResources.getString(StringIds2.tifGtcTitle),
            StringIds2.tifGtcDescription,
            Drawables.tifGtc
        )

        val IOC = Oe2TifType(
            TimeInForce.PAX.code,
            2,
            AndroidResources.getString(StringIds2.tifIocTitle),
            StringIds2.tifIocDescription,
            Drawables.tifIoc
        )

        val FOK = Oe2TifType(
            TimeInForce.IOC.code,
            3,
            AndroidResources.getString(StringIds2.tifFokTitle),
            StringIds2.tifFokDescription,
            Drawables.tifFok
        )

        val GTD = Oe2TifType(
            TimeInForce.OVT.code,
            4,
            AndroidResources.getString(StringIds2.tifGtdTitle),
            StringIds2.tifGtdDescription,
            Drawables.tifGtd
        )

        val AT_OPEN = Oe2TifType(
            TimeInForce.OND.code,
            5,
            AndroidResources.getString(StringIds2.tifAtOpenTitle),
            StringIds2.tifAtOpenDescription,
            Drawables.tifGtd
        )

        fun toTifRequest(tifType: Oe2TifType): RoutingSpec {
            return RoutingSpec(
                tifType.tif,
                tifType.index
            )
        }

        /**
         * Null and empty input both give an empty list; the !! holds because elements are non-null
         * and fromRequest returns null only for null input.
         */
        fun fromRequests(tifs: List<RoutingSpec>?): List<Oe2TifType> {
            return if (tifs != null && tifs.isNotEmpty()) tifs.map { fromRequest(it)!! } else emptyList()
        }

        fun fromRequest(tifRequest: RoutingSpec?): Oe2TifType? {
            return if (tifRequest != null) {
                // The else branch builds a new instance from the route's own code and display
                // name, using the request priority as the index, so it never equals any shared
                // constant.
                when (val tif = tifRequest.route) {
                    TimeInForce.DAY -> DAY
                    TimeInForce.GTC -> GTC
                    TimeInForce.PAX -> IOC
                    TimeInForce.IOC -> FOK
                    TimeInForce.OVT -> GTD
                    TimeInForce.OND -> AT_OPEN
                    // Other TIFs reuse the DAY description and icon
                    else -> Oe2TifType(
                        tif.code,
                        tifRequest.priority,
                        tif.displayName,
                        StringIds2.tifDayDescription,
                        Drawables.tifDay
                    )

                }
            } else {
                null
            }
        }
    }
}
