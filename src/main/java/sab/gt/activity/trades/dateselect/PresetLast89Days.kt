/*
 * Preset date supplier that calls today(-89) on every invoke and never returns null.
 */
package sab.gt.activity.trades.dateselect

import sab.gt.activity.trades.dateselect.DateSelectBottomSheetDialogFragment.Companion.today
import java.util.Date

object PresetLast89Days : () -> Date? {

    override fun invoke(): Date {
        return today(-89)
    }
}
