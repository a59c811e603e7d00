/*
 * Feeds the view model's item list into the fragment's adapter until the calling coroutine is
 * cancelled.
 */
package sab.gt.fragment.addtowatchlists

internal class WatchlistItemsCollector(
    private val fragment: AddToWatchlistsBottomSheetDialogFragment,
) {
    suspend fun collectItems() {
        fragment.viewModel.items.collect(AdapterUpdater(fragment))
    }
}
