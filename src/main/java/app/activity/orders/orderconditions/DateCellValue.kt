/*
 * Holds a cell ref id, an optional date and a timezone name.
 */
package app.activity.orders.orderconditions

import java.time.LocalDate

internal class DateCellValue(
    val cellRefId: String,
    val date: LocalDate?,
    val timezone: String,
) {
}
