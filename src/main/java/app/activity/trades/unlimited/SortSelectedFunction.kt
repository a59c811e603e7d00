/*
 * Wraps the fragment's sortSelected handler as a one-argument function, so the sort picker can
 * pass the chosen sort type back.
 */
package app.activity.trades.unlimited

import sab.gt.activity.trades.sortselect.SortSelectBottomSheetDialogFragment

class SortSelectedFunction(private val fragment: UnlimitedTradesFragment) : Function1<SortSelectBottomSheetDialogFragment.SortType, Unit> {
    override fun invoke(sortType: SortSelectBottomSheetDialogFragment.SortType): Unit =
            fragment.sortSelected(sortType)
}
