/*
 * Snapshot of the mixed-type display rows and the list's load state.
 */
package app.orders.pendingoca

import amc.table.ListState

data class PendingOcaOrderListViewState(
    val itemList: List<Any>,
    val listState: ListState
)
