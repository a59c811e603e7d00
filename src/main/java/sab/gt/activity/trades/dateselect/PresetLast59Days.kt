/*
 * Preset date supplier that calls today(-59) on every invoke and never returns null.
 */
package sab.gt.activity.trades.dateselect

import sab.gt.activity.trades.dateselect.DateSelectBottomSheetDialogFragment.Companion.today
import java.util.Date

object PresetLast59Days : () -> Date? {

    override fun invoke(): Date {
        return today(-59)
    }
}
