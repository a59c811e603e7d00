/*
 * Preset date supplier that calls toEndOffset(3) on every invoke and never returns null.
 */
package sab.gt.activity.trades.dateselect

import sab.gt.activity.trades.dateselect.DateSelectBottomSheetDialogFragment.Companion.toEndOffset
import java.util.Date

object PresetStartOffset3B : () -> Date? {

    override fun invoke(): Date {
        return toEndOffset(3)
    }
}
