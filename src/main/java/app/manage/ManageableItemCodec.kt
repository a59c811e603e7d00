package app.manage

import app.compat.AndroidResources
import app.shared.persistent.UserPersistentStorage
import app.shared.ui.manageitems.IManageableItem
import app.shared.ui.manageitems.ManageableHeaderItem
import app.shared.ui.manageitems.ManageableItemConfig
import app.shared.ui.manageitems.ManageableRegularItem
import app.shared.ui.manageitems.ManageableResetToDefaultItem
import res.StringIds
import sab.gt.app.R

/**
 * Model of one manage-items screen (the orders/trades tabs, the portfolio ribbon metrics ...): the
 * items in the visible group and in the available (hidden) group, loaded from and saved to the
 * user's storage under storageKey as a ManageableItemConfig. Subclasses give the items' labels,
 * which of them are allowed (the others are kept out of the lists but stay in the stored config)
 * and which of them may be hidden.
 */
abstract class ManageableItemCodec(private val storageKey: String) {

    /** Allowed flag by item id; an item whose flag is false is not listed. An empty map allows all. */
    open val allowedMap: MutableMap<String, Boolean>
        get() = HashMap()

    /** Label by item id. */
    open val labelMap: MutableMap<String, String>
        get() = HashMap()

    /** Whether an item may be moved out of the visible group, by item id (missing: it may not). */
    open val allowedMapView: MutableMap<String, Boolean>
        get() = allowedMap

    /** Header of the visible group; null shows none. */
    open val visibleLabel: String?
        get() = AndroidResources.getString(StringIds.visible_header)

    /** Header of the available (hidden) group; null shows none. */
    open val hiddenLabel: String?
        get() = AndroidResources.getString(StringIds.available_header)

    /** Text of the reset-to-default row; null shows no such row. */
    open val footerText: String?
        get() = AndroidResources.getString(R.string.RESET_TO_DEFAULT)

    abstract val manageTitle: String

    /** Called after the edited state was stored (the storage models refresh what depends on it). */
    abstract fun persistChanges()

    /** The number of items that must stay visible (a visible item can't be hidden below it). */
    open fun getSelectedCount(): Int = state().items().size

    private var current: State? = null

    fun title(): String = manageTitle

    fun state(): State {
        val loaded = current ?: load()
        current = loaded
        return loaded
    }

    fun itemState(): State = state()

    fun minVisibleCount(): Int = getSelectedCount()

    fun visibleIdsOf(items: List<ManageableRegularItem>): List<String> = items.map { it.id }

    /** Replaces the state with the default layout of this storage key. */
    fun resetToDefault() {
        val storage = UserPersistentStorage.getInstance()
        if (storage != null) {
            EventBus.layoutStore.seedDefaults(storageKey, storage)
        }
        current = load()
    }

    /** Stores the edited state (the hidden-by-filter ids keep their group, after the listed ones), then persistChanges. */
    fun commit() {
        val state = current ?: return
        val storage = UserPersistentStorage.getInstance() ?: return
        val visibleIds = ArrayList(visibleIdsOf(state.visibleItems()))
        val availableIds = ArrayList(visibleIdsOf(state.availableItems()))
        visibleIds.addAll(state.filteredVisibleIds)
        availableIds.addAll(state.filteredAvailableIds)
        storage.setManageableItemConfig(storageKey, ManageableItemConfig(visibleIds, availableIds))
        persistChanges()
    }

    private fun load(): State {
        val config = UserPersistentStorage.getInstance()?.getManageableItemConfig(storageKey)
        val labels = labelMap
        val allowed = allowedMap
        val hideable = allowedMapView
        val visibleIds = config?.visibleItemIdList ?: labels.keys.toList()
        val availableIds = ArrayList(config?.availableItemIdList ?: emptyList())
        // items known to the model but in neither stored group start in the available group
        labels.keys.filter { it !in visibleIds && it !in availableIds }.forEach { availableIds.add(it) }
        fun isListed(id: String) = allowed.isEmpty() || allowed[id] == true
        fun item(id: String, visible: Boolean) = ManageableRegularItem(id, labels[id] ?: "", visible, hideable[id] ?: false)
        return State(
            visibleIds.filter { isListed(it) }.map { item(it, true) }.toMutableList(),
            availableIds.filter { isListed(it) }.map { item(it, false) }.toMutableList(),
            visibleIds.filterNot { isListed(it) },
            availableIds.filterNot { isListed(it) })
    }

    /**
     * The edited lists; displayItems() is the screen order: visible header, visible items,
     * available header, available items, reset row (headers only for non-empty groups).
     */
    inner class State(
        private val visible: MutableList<ManageableRegularItem>,
        private val available: MutableList<ManageableRegularItem>,
        val filteredVisibleIds: List<String>,
        val filteredAvailableIds: List<String>
    ) {
        private var visibleOrder: List<String> = visible.map { it.id }

        fun items(): List<ManageableRegularItem> = visible

        fun visibleItems(): MutableList<ManageableRegularItem> = visible

        fun availableItems(): MutableList<ManageableRegularItem> = available

        /** Puts the visible items in the order of the given ids (the screen's current order). */
        fun updateVisibleIds(ids: List<String>) {
            visibleOrder = ids
            visible.sortBy { visibleOrder.indexOf(it.id) }
        }

        /** Adapter positions of the visible items (after the visible header, when shown). */
        fun visibleRange(): IntRange {
            if (visible.isEmpty()) {
                return IntRange.EMPTY
            }
            val first = if (visibleLabel != null) 1 else 0
            return IntRange(first, first + visible.size - 1)
        }

        fun displayItems(): List<IManageableItem> {
            val items = ArrayList<IManageableItem>()
            val visibleHeader = visibleLabel
            if (visibleHeader != null && visible.isNotEmpty()) {
                items.add(ManageableHeaderItem(VISIBLE_ID, visibleHeader))
            }
            items.addAll(visible)
            val availableHeader = hiddenLabel
            if (availableHeader != null && available.isNotEmpty()) {
                items.add(ManageableHeaderItem(AVAILABLE_ID, availableHeader))
            }
            items.addAll(available)
            if (footerText != null && (visible.isNotEmpty() || available.isNotEmpty())) {
                items.add(ManageableResetToDefaultItem(RESET_ID))
            }
            return items
        }
    }

    companion object {
        const val VISIBLE_ID = "visible"
        const val AVAILABLE_ID = "available"
        const val RESET_ID = "reset"
    }
}
