/*
 * Holds a cell ref id, an optional time and a timezone name.
 */
package app.activity.orders.orderconditions

import java.time.LocalTime

internal class TimeCellValue(
    val cellRefId: String,
    val time: LocalTime?,
    val timezone: String,
) {
}
