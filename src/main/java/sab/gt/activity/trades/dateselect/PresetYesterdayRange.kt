/*
 * Date supplier with a non-nullable type that calls yesterday with arguments -1 and 1 on every
 * invoke.
 */
package sab.gt.activity.trades.dateselect

import sab.gt.activity.trades.dateselect.DateSelectBottomSheetDialogFragment.Companion.yesterday
import java.util.Date

object PresetYesterdayRange : () -> Date {

    override fun invoke(): Date {
        return yesterday(-1, 1)
    }
}
