/*
 * Preset date supplier that calls today() with no offset on every invoke and never returns null.
 */
package sab.gt.activity.trades.dateselect

import sab.gt.activity.trades.dateselect.DateSelectBottomSheetDialogFragment.Companion.today
import java.util.Date

object PresetTodayB : () -> Date? {

    override fun invoke(): Date {
        return today()
    }
}
