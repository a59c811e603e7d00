/*
 * Sorts the given sec types into two fixed groups by their stored search filter and keeps the
 * groups in step with that storage. Every change writes to storage first and then calls
 * rebuildGroups. That call refills the same two lists in secTypes order, so holders of getGroups()
 * see the new contents without fetching again.
 */
package app.trade.activity.selectcontract

import app.shared.persistent.PersistentSettingsApi
import app.contract2.SecType

class FilterLogic(private val secTypes: List<SecType>, private val storage: PersistentSettingsApi) {

    private val groups: List<FilterGroup>

    init {
        val notAddedGroup = FilterGroup(false)
        val addedGroup = FilterGroup(true)
        // Index 0 is the group with available false and index 1 the one with available true;
        // hasAvailableItems, hasAddedItems and rebuildGroups depend on this order.
        groups = listOf(notAddedGroup, addedGroup)
        rebuildGroups()
    }

    fun getGroups() = groups

    fun hasAvailableItems() = groups[0].getItems().isNotEmpty()

    fun hasAddedItems() = groups[1].getItems().isNotEmpty()

    fun rebuildGroups() {
        groups[0].getItems().clear()
        groups[1].getItems().clear()

        for (secType in secTypes) {
            val isEnabled = !storage.isSearchFilterSelected(secType)
            // A type whose stored filter is set goes to group 0 and is marked not selected;
            // otherwise it goes to group 1 as selected.
            val groupIdx = if (isEnabled) 1 else 0

            groups[groupIdx].getItems().add(FilterItem(secType, secType.getAltLabel(), isEnabled))
        }
    }

    /**
     * Writes true for every type before a single rebuild.
     */
    fun enableAll() {
        for (secType in secTypes) {
            storage.setSearchFilter(secType, true)
        }

        rebuildGroups()
    }

    /**
     * Flips the stored flag, so calling it twice restores the previous grouping.
     */
    fun toggleSecType(secType: SecType) {
        val isEnabled = storage.isSearchFilterSelected(secType)
        storage.setSearchFilter(secType, !isEnabled)

        rebuildGroups()
    }

    class FilterItem(val secType: SecType, val title: String, private val selected: Boolean) {

        fun isSelected() = selected
    }

    class FilterGroup(private val available: Boolean) {
        private val items = mutableListOf<FilterItem>()

        // one extra position for the group header, none when the group is empty
        fun getCount() = if (items.isNotEmpty()) items.size + 1 else 0

        fun getItems() = items

        fun isAvailable() = available
    }
}
