/*
 * Holds a mutable, screen-side form of an OrderConditionParam, and its companion converts in both
 * directions. The stored form keeps a single UTC epoch-millisecond timestamp. The UI form splits
 * that timestamp into a local date and a local time in the contract's time zone. Both conversions
 * call ZoneId.of on contractTimeZoneString, which throws if the string is not a valid zone id.
 */
package app.activity.orders.orderconditions

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Every property has a default except contractTimeZoneString, so that value must always be
 * supplied.
 */
data class UIOrderConditionParam(
    var conditionCondIdEx: String? = null,
    var valueOp: String? = null,
    var price: Double? = null,
    var triggerMethodId: String? = null,
    var changePercent: Double? = null,
    var volume: Int? = null,
    var shortableShares: Int? = null,
    var feeRatePercent: Double? = null,
    var dailyPnl: Int? = null,
    var marginCushionPercent: Int? = null,
    var date: LocalDate? = null,
    var time: LocalTime? = null,
    var contractTimeZoneString: String,
    var tradeSymbol: String? = null,
    var tradeExchange: String? = null,
    var tradeSecType: String? = null,
) {
    companion object UIParamConverter {
        fun fromOrderConditionParam(orderConditionParam: OrderConditionParam, contractTimeZoneString: String): UIOrderConditionParam {
            // Shifts the instant into the contract zone before splitting it. For example, 0 millis
            // in America/New_York becomes 1969-12-31 and 19:00. A null timestamp leaves both date
            // and time null.
            val time: ZonedDateTime? = orderConditionParam.utcEpochMillis?.let {
                val instant = Instant.ofEpochMilli(it)
                val zoneId = ZoneId.of(contractTimeZoneString)
                instant.atZone(zoneId)
            }

            return UIOrderConditionParam(
                conditionCondIdEx = orderConditionParam.conidEx,
                valueOp = orderConditionParam.valueOp,
                price = orderConditionParam.price,
                triggerMethodId = orderConditionParam.triggerMethodId,
                changePercent = orderConditionParam.changePercent,
                volume = orderConditionParam.volume,
                shortableShares = orderConditionParam.shortableShares,
                feeRatePercent = orderConditionParam.feeRatePercent,
                dailyPnl = orderConditionParam.dailyPnl,
                marginCushionPercent = orderConditionParam.marginCushionPercent,
                date = time?.toLocalDate(),
                time = time?.toLocalTime(),
                contractTimeZoneString = contractTimeZoneString,
                tradeSymbol = orderConditionParam.tradeSymbol,
                tradeExchange = orderConditionParam.tradeExchange,
                tradeSecType = orderConditionParam.tradeSecType
            )
        }

        fun toOrderConditionParam(uiOrderConditionParam: UIOrderConditionParam): OrderConditionParam {
            // Produces a timestamp only when both date and time are set and null otherwise. Using
            // toEpochSecond() * 1000 drops any fraction of a second, so 09:30:00.750 yields millis
            // ending in 000. Local times that fall in a daylight-saving gap or overlap are
            // resolved by the rules of ZonedDateTime.of.
            val epochMillis: Long? = uiOrderConditionParam.date?.let { date ->
                uiOrderConditionParam.time?.let { time ->
                    ZonedDateTime.of(
                        date,
                        time,
                        ZoneId.of(uiOrderConditionParam.contractTimeZoneString)
                    ).withZoneSameInstant(ZoneId.of("UTC")).toEpochSecond() * 1000
                }
            }

            // Copies every other field straight across. The zone string is not carried over and is
            // used only to compute the timestamp.
            return OrderConditionParam(
                conidEx = uiOrderConditionParam.conditionCondIdEx,
                valueOp = uiOrderConditionParam.valueOp,
                price = uiOrderConditionParam.price,
                triggerMethodId = uiOrderConditionParam.triggerMethodId,
                changePercent = uiOrderConditionParam.changePercent,
                volume = uiOrderConditionParam.volume,
                shortableShares = uiOrderConditionParam.shortableShares,
                feeRatePercent = uiOrderConditionParam.feeRatePercent,
                dailyPnl = uiOrderConditionParam.dailyPnl,
                marginCushionPercent = uiOrderConditionParam.marginCushionPercent,
                utcEpochMillis = epochMillis,
                tradeSymbol = uiOrderConditionParam.tradeSymbol,
                tradeExchange = uiOrderConditionParam.tradeExchange,
                tradeSecType = uiOrderConditionParam.tradeSecType
            )
        }
    }
}
