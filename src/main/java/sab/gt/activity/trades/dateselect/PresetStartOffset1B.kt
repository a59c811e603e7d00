/*
 * Preset date supplier that calls toEndOffset(1) on every invoke and never returns null.
 */
package sab.gt.activity.trades.dateselect

import sab.gt.activity.trades.dateselect.DateSelectBottomSheetDialogFragment.Companion.toEndOffset
import java.util.Date

object PresetStartOffset1B : () -> Date? {

    override fun invoke(): Date {
        return toEndOffset(1)
    }
}
