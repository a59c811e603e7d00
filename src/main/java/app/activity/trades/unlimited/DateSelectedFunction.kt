/*
 * Adapts the fragment's dateSelected handler into a two-argument function object, so the date
 * picker can pass back the chosen preset range and its start and end dates.
 */
package app.activity.trades.unlimited

import androidx.core.util.Pair
import java.util.Date
import sab.gt.activity.trades.dateselect.DateSelectBottomSheetDialogFragment

class DateSelectedFunction(private val fragment: UnlimitedTradesFragment) : Function2<DateSelectBottomSheetDialogFragment.PreCreatedDateRange, Pair<Date, Date>, Unit> {
    override fun invoke(range: DateSelectBottomSheetDialogFragment.PreCreatedDateRange, dates: Pair<Date, Date>): Unit =
            fragment.dateSelected(range, dates)
}
