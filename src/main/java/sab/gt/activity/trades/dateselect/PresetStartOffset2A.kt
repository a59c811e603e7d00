/*
 * Preset date supplier that calls fromStartOffset(2) on every invoke and never returns null.
 */
package sab.gt.activity.trades.dateselect

import sab.gt.activity.trades.dateselect.DateSelectBottomSheetDialogFragment.Companion.fromStartOffset
import java.util.Date

object PresetStartOffset2A : () -> Date? {

    override fun invoke(): Date {
        return fromStartOffset(2)
    }
}
