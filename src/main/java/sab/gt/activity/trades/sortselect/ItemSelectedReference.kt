/*
 * Adapts SortSelectBottomSheetDialogFragment.onItemSelected to a one-argument function, so it can
 * be passed wherever a sort-type callback is expected.
 */
package sab.gt.activity.trades.sortselect

// Bound reference to SortSelectBottomSheetDialogFragment.onItemSelected
class ItemSelectedReference(private val receiver: Any?) :
    Function1<SortSelectBottomSheetDialogFragment.SortType, Unit> {
    override fun invoke(sortType: SortSelectBottomSheetDialogFragment.SortType) {
        select(sortType)
    }

    /**
     * The cast throws if receiver is null or is not that fragment.
     */
    fun select(sortType: SortSelectBottomSheetDialogFragment.SortType) {
        (receiver as SortSelectBottomSheetDialogFragment).onItemSelected(sortType)
    }
}
