/*
 * Forwards a picked date range to the fragment's onItemSelected; the held object must be a
 * DateSelectBottomSheetDialogFragment, or the cast throws.
 */
package sab.gt.activity.trades.dateselect

import sab.gt.activity.trades.dateselect.DateSelectBottomSheetDialogFragment.PreCreatedDateRange

class ItemSelectedFunction(private val fragment: Any) : Function1<PreCreatedDateRange, Unit> {

    override fun invoke(preCreatedDateRange: PreCreatedDateRange) {
        (fragment as DateSelectBottomSheetDialogFragment).onItemSelected(preCreatedDateRange)
    }
}
