/*
 * Holds the chosen TradeSortMethod and a nullable, mutable CloseSortBottomSheetEvent.
 */
package rentenex

import trades.TradeSortMethod

data class TradesSortViewState (
    val selectedSortMethod: TradeSortMethod,
    var closeSortBottomSheetEvent: CloseSortBottomSheetEvent?
)
