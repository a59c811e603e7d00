/*
 * Passes each emitted item list to the fragment's adapter and, once the adapter has applied it,
 * tells the fragment whether the list is empty.
 */
package sab.gt.fragment.addtowatchlists

import kotlinx.coroutines.flow.FlowCollector
import app.shared.ui.SelectableItem

internal class AdapterUpdater(
    private val fragment: AddToWatchlistsBottomSheetDialogFragment,
) : FlowCollector<List<SelectableItem>> {

    override suspend fun emit(value: List<SelectableItem>) {
        submitWatchlists(value)
    }

    private suspend fun submitWatchlists(list: List<SelectableItem>) {
        fragment.adapter.submitList(list) {
            fragment.updateViewByListItemPresence(list.isEmpty())
        }
    }
}
