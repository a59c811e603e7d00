/*
 * Compares two dates in reverse order so that later dates sort first.
 */
package app.activity.trades.unlimited

import java.time.LocalDate

internal object LocalDateOrderFunction : Function2<LocalDate, LocalDate, Int> {
    override fun invoke(p1: LocalDate, p2: LocalDate): Int {
        // The result is positive when p1 is earlier than p2.
        return p2.compareTo(p1)
    }
}
