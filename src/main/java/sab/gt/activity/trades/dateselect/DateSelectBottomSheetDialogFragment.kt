package sab.gt.activity.trades.dateselect

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.util.Pair
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.compat.AndroidResources
import app.shared.ui.TwsBottomSheetDialogFragment
import com.google.android.material.datepicker.MaterialDatePicker
import sab.gt.app.R
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

/** The calendar year [offset] years before this one, as the label of a whole-year range. */
private fun yearOf(offset: Int): String = (Calendar.getInstance().get(Calendar.YEAR) - offset).toString()

/**
 * Bottom sheet that picks the date range of the trades list: one of the preset ranges, or a custom
 * range chosen in a date-range picker. The choice goes to the callback given to [show].
 */
class DateSelectBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {

    /**
     * The preset ranges. Start and end are computed when read, so they follow the current day.
     * The id is what the trades screen stores for the last choice.
     */
    enum class PreCreatedDateRange(
        val id: Int,
        private val descProvider: () -> String,
        val startDate: () -> Date?,
        val endDate: () -> Date?
    ) {
        TODAY(0, { AndroidResources.getString(R.string.TODAY) }, PresetTodayA, PresetTodayB),
        YESTERDAY(1, { AndroidResources.getString(R.string.YESTERDAY) }, PresetYesterdayRange, PresetYesterdayRange),
        PAST_7(2, { AndroidResources.getFormattedString(R.string.PAST_N_DAYS, 7) }, PresetLast6Days, PresetTodayB),
        PAST_30(3, { AndroidResources.getFormattedString(R.string.PAST_N_DAYS, 30) }, PresetLast29Days, PresetTodayB),
        PAST_60(4, { AndroidResources.getFormattedString(R.string.PAST_N_DAYS, 60) }, PresetLast59Days, PresetTodayB),
        PAST_90(5, { AndroidResources.getFormattedString(R.string.PAST_N_DAYS, 90) }, PresetLast89Days, PresetTodayB),
        YEAR_1(6, { yearOf(1) }, PresetStartOffset1A, PresetStartOffset1B),
        YEAR_2(7, { yearOf(2) }, PresetStartOffset2A, PresetStartOffset2B),
        YEAR_3(8, { yearOf(3) }, PresetStartOffset3A, PresetStartOffset3B),
        YEAR_4(9, { yearOf(4) }, PresetStartOffset4A, PresetStartOffset4B),
        CUSTOM(10, { AndroidResources.getString(R.string.CUSTOM) }, PresetNullDateA, PresetNullDateB);

        val desc: String
            get() = descProvider()

        /** Start and end of the range, or null when the range has no fixed dates (CUSTOM). */
        val dates: Pair<Date, Date>?
            get() {
                val start = startDate() ?: return null
                val end = endDate() ?: return null
                return Pair(start, end)
            }

        companion object {
            @JvmStatic
            fun fromId(id: Int): PreCreatedDateRange? = values().firstOrNull { it.id == id }
        }
    }

    private var selectedRange: PreCreatedDateRange? = null
    private var selectedDates: Pair<Date, Date>? = null
    private var callback: ((PreCreatedDateRange?, Pair<Date, Date>?) -> Unit)? = null

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.date_select_bottom_sheet, container, false)
        val adapter = PreCreatedDateRangeAdapter(ItemSelectedFunction(this))
        adapter.submitList(PreCreatedDateRange.values().map {
            PreCreatedDateRangeAdapter.SelectableDateRange(it, it == selectedRange)
        })
        val list = view.findViewById<RecyclerView>(R.id.date_ranges_recyclerview)
        list.layoutManager = LinearLayoutManager(list.context)
        list.adapter = adapter
        return view
    }

    /** A preset is reported at once; CUSTOM first asks for the range in a date-range picker. */
    fun onItemSelected(range: PreCreatedDateRange) {
        if (range == PreCreatedDateRange.CUSTOM) {
            val builder = MaterialDatePicker.Builder.dateRangePicker()
            selectedDates?.let { builder.setSelection(Pair(toUtcDay(it.first), toUtcDay(it.second))) }
            val picker = builder.build()
            picker.addOnPositiveButtonClickListener { selection ->
                val start = selection.first
                val end = selection.second
                if (start != null && end != null) {
                    deliver(range, Pair(fromUtcDay(start), fromUtcDay(end)))
                }
            }
            picker.show(childFragmentManager, CUSTOM_PICKER_TAG)
        } else {
            deliver(range, range.dates)
        }
    }

    private fun deliver(range: PreCreatedDateRange, dates: Pair<Date, Date>?) {
        callback?.invoke(range, dates)
        dismissAllowingStateLoss()
    }

    companion object {
        const val TAG = "DATE_SELECT_BOTTOM_SHEET_DIALOG_FRAGMENT"
        private const val CUSTOM_PICKER_TAG = "DATE_SELECT_CUSTOM_RANGE"

        /** Start of the day [offsetDays] days from today (0 is today, -1 yesterday). */
        @JvmStatic
        fun today(offsetDays: Int = 0): Date {
            val calendar = Calendar.getInstance()
            calendar.set(Calendar.HOUR_OF_DAY, 0)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            calendar.add(Calendar.DAY_OF_YEAR, offsetDays)
            return calendar.time
        }

        /** The day [startOffset] days from today, within a range of [days] days (the range's last day). */
        @JvmStatic
        fun yesterday(startOffset: Int, days: Int): Date = today(startOffset + days - 1)

        /** First day of the calendar year [yearsBack] years before this one. */
        @JvmStatic
        fun fromStartOffset(yearsBack: Int): Date {
            val calendar = Calendar.getInstance()
            calendar.time = today()
            calendar.add(Calendar.YEAR, -yearsBack)
            calendar.set(Calendar.DAY_OF_YEAR, 1)
            return calendar.time
        }

        /** Last day of the calendar year [yearsBack] years before this one. */
        @JvmStatic
        fun toEndOffset(yearsBack: Int): Date {
            val calendar = Calendar.getInstance()
            calendar.time = fromStartOffset(yearsBack)
            calendar.set(Calendar.DAY_OF_YEAR, calendar.getActualMaximum(Calendar.DAY_OF_YEAR))
            return calendar.time
        }

        /** The picker works in UTC days; these convert to and from local start-of-day dates. */
        private fun toUtcDay(date: Date): Long {
            val local = Calendar.getInstance()
            local.time = date
            val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            utc.clear()
            utc.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH))
            return utc.timeInMillis
        }

        private fun fromUtcDay(millis: Long): Date {
            val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            utc.timeInMillis = millis
            val local = Calendar.getInstance()
            local.clear()
            local.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH))
            return local.time
        }

        /** Shows the sheet (once) with the current range marked; the choice goes to [callback]. */
        @JvmStatic
        fun show(
            fragmentManager: FragmentManager,
            currentRange: PreCreatedDateRange?,
            currentDates: Pair<Date, Date>?,
            callback: (PreCreatedDateRange?, Pair<Date, Date>?) -> Unit
        ) {
            if (fragmentManager.findFragmentByTag(TAG) == null) {
                val fragment = DateSelectBottomSheetDialogFragment()
                fragment.selectedRange = currentRange
                fragment.selectedDates = currentDates
                fragment.callback = callback
                fragment.show(fragmentManager, TAG)
            }
        }
    }
}
