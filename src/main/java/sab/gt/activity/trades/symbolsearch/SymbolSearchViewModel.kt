package sab.gt.activity.trades.symbolsearch

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.google.gson.GsonBuilder
import sab.gt.activity.trades.filtertrades.FilterTradesViewModel.TradeFilter
import sab.gt.activity.trades.filtertrades.FilterTradesViewModel.TradeFilterType

class SymbolSearchViewModel(private val savedState: SavedStateHandle): ViewModel() {

    val symbolsLiveData = MutableLiveData<List<SelectableSymbolFilter>?>()

    val symbolItems = ArrayList<SelectableSymbolFilter>()

    /** Last used search query, may be used to speed up filtering next search further queries. */
    private var searchQuery: String = ""

    /**
     * With no saved filter list, symbolItems stays empty and symbolsLiveData stays null.
     */
    init {
        savedState.get<String>("UNLIMITED_TRADES_FILTERS")?.let {
            symbolItems.addAll(SelectableSymbolFilter.parseFilters(it, savedState.get<String>("UNLIMITED_TRADES_SELECTED_FILTERS")))
            symbolsLiveData.value = symbolItems
        }
    }

    /**
     * Matching ignores case. If the new query contains the previous one, any symbol matching it
     * also matched before, so the previous results are narrowed: "ab" then "abc" scans only the
     * "ab" hits.
     */
    fun search(searchString: String) {
        val newQuery = searchString.lowercase()

        if (newQuery.isEmpty()) {
            // The empty query shows the symbolItems list itself, not a copy.
            symbolsLiveData.value = symbolItems
            searchQuery = newQuery
            return
        }

        val inputList: List<SelectableSymbolFilter>? = if (searchQuery.isNotEmpty() && newQuery.contains(searchQuery)) {
            symbolsLiveData.value?.toList()
        } else {
            symbolItems
        }

        searchQuery = newQuery

        // A null input, before any list was loaded, publishes null.
        val filteredList = inputList?.filter { it.symbol.lowercase().contains(newQuery) }

        symbolsLiveData.value = filteredList
    }

    data class SelectableSymbolFilter(
        val symbol: String,
        var isSelected: Boolean = false,
        val isExcluded: Boolean = false
    ) {
        companion object {
            fun parseFilters(listString: String, selectedJson: String?): List<SelectableSymbolFilter> {
                val allSymbolFilters = GsonBuilder().create().fromJson(listString, Array<TradeFilter>::class.java)
                // A null or empty selection string means nothing is selected, and only SYMBOL-type
                // selections count.
                val selectedSymbols = if (!selectedJson.isNullOrEmpty()) {
                    GsonBuilder().create().fromJson(selectedJson ?: "", Array<TradeFilter>::class.java)
                        .filter { it.type == TradeFilterType.SYMBOL }
                        .map { it.name }
                } else {
                    emptyList()
                }
                val filterItems = allSymbolFilters.map {
                    val filterTitle = it.name
                    if (selectedSymbols.contains(filterTitle)) {
                        SelectableSymbolFilter(filterTitle, true, false)
                    } else {
                        SelectableSymbolFilter(filterTitle, false, false)
                    }
                }.toMutableList()

                // Selected symbols missing from the full list are kept as excluded entries (selected, not listed)
                val notFoundSelectedItems = selectedSymbols
                    .filterNot { filterName ->
                        allSymbolFilters.any { it.name == filterName }
                    }.map {
                        SelectableSymbolFilter(
                            it,
                            true,
                            true
                        )
                    }

                // Excluded entries come after the full list, in the order they appear in the
                // selection.
                filterItems.addAll(notFoundSelectedItems)
                return filterItems
            }
        }
    }

    fun clearSelections() {
        symbolItems.forEach {
            it.isSelected = false
        }
        // Also drops the saved selection, which init would otherwise read again.
        savedState.remove<String>("UNLIMITED_TRADES_SELECTED_FILTERS")
    }

    fun serializeFilters(): String {
        return GsonBuilder()
            .disableHtmlEscaping()
            .create()
            .toJson(symbolItems.filter { it.isSelected }.map { TradeFilter(it.symbol, TradeFilterType.SYMBOL) })
    }

    // Over the visible (not excluded) symbols; false for a null or empty list, so an empty result
    // never counts as all selected.
    val allSelected: Boolean
        get() = symbolsLiveData.value?.filter { !it.isExcluded }?.takeIf { it.isNotEmpty() }?.all { it.isSelected } ?: false

    fun removeSymbol(symbol: String) {
        symbolItems.firstOrNull { it.symbol == symbol }?.apply {
            isSelected = false
        }
    }

    fun save() {
        // Stored under the key init reads the selection from.
        savedState["UNLIMITED_TRADES_SELECTED_FILTERS"] = serializeFilters()
    }
}
