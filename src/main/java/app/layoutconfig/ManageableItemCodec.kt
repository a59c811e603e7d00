/*
 * Loads a visible/available id configuration saved under `storageKey` into a `ManageableList`, and
 * writes the user's edits back. Labels, flags and the allowed map come from the subclass.
 * `loadList` drops ids that the allowed map rejects and remembers them in the hidden-id fields.
 * `save` appends those remembered ids to the end of each group, so filtering never deletes them
 * from storage. `reload` calls `prepareForReload`, loads again and copies the result into the
 * existing `list` object, so anything holding `list` sees the new contents. `parseConfig` and
 * `serializeConfig` convert a config to and from JSON with Gson.
 */
package app.layoutconfig

import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException

import res.StringIds

import app.compat.AndroidResources

import app.shared.persistent.UserPersistentStorage

import app.shared.ui.manageitems.ManageableHeaderItem
import app.shared.ui.manageitems.ManageableItemConfig
import app.shared.ui.manageitems.ManageableRegularItem
import app.shared.ui.manageitems.ManageableResetToDefaultItem

import utils.MessageUtils

@Suppress("MemberVisibilityCanBePrivate", "MemberVisibilityCanBePrivate")
abstract class ManageableItemCodec(private val storageKey: String) {
    companion object {
        /**
         * An id missing from the map is allowed. An id present in the map is allowed only when its
         * value is true; false or null hides it. For example, with {"a": false}, "a" is hidden and
         * "b" is kept.
         */
        private fun isAllowed(allowedMap: Map<String, Boolean?>, item: ManageableRegularItem): Boolean {
            return !allowedMap.containsKey(item.id) || allowedMap[item.id] == true
        }

        @JvmStatic
        fun parseConfig(json: String): ManageableItemConfig {
            // Only `JsonSyntaxException` is caught here. A parse failure or a null result both
            // fall back to an empty config, so callers never receive null.
            val config = try {
                GsonBuilder().create().fromJson(json, ManageableItemConfig::class.java)
            } catch (e: JsonSyntaxException) {
                MessageUtils.logError("Failed to parse ManageableItemConfig from json.")
                null
            }
            return config ?: ManageableItemConfig(emptyList(), emptyList())
        }

        @JvmStatic
        fun serializeConfig(config: ManageableItemConfig): String {
            return GsonBuilder().create().toJson(config)
        }
    }

    // Ids left out by the allowed map; appended again on save so they are not lost.
    private var hiddenVisibleIds: List<String> = emptyList()
    private var hiddenAvailableIds: List<String> = emptyList()
    abstract val defaultTitle: String
    abstract fun getVisibleLimit(): Int
    abstract fun getLabelMap(): Map<String, String>
    abstract fun getVisibilityMap(): Map<String, Boolean>
    abstract fun getFlagMap(): Map<String, Boolean>
    abstract fun prepareForReload()
    open val visibleHeaderText: String
        get() = AndroidResources.getString(StringIds.visible_header)
    open val availableHeaderText: String
        get() = AndroidResources.getString(StringIds.available_header)
    /**
     * Initialized by calling `loadList` during base-class construction, so the abstract methods
     * that `loadList` calls must not rely on state that the subclass sets up later.
     */
    val list: ManageableList = loadList()

    open fun createVisibleHeader(): ManageableHeaderItem? {
        return ManageableHeaderItem("visible", visibleHeaderText)
    }

    open fun createAvailableHeader(): ManageableHeaderItem? {
        return ManageableHeaderItem("available", availableHeaderText)
    }

    open fun createResetItem(): ManageableResetToDefaultItem? {
        return ManageableResetToDefaultItem("reset")
    }

    /**
     * When there is no storage instance or no saved config, this returns empty groups that still
     * carry headers and the reset item. An id with no label gets "" and one with no flag gets
     * false.
     */
    fun loadList(): ManageableList {
        val settings = UserPersistentStorage.getInstance() ?: return buildList(
            emptyList(),
            emptyList()
        )
        val config = settings.getManageableItemConfig(storageKey)
            ?: return buildList(emptyList(), emptyList())
        val labelMap = getLabelMap()
        val idToAllowedMap = getVisibilityMap()
        val flagMap = getFlagMap()
        var visible: MutableList<ManageableRegularItem> = ArrayList()
        for (id in config.visibleItemIdList) {
            visible.add(ManageableRegularItem(id, labelMap[id] ?: "", true, flagMap[id] ?: false))
        }
        var available: MutableList<ManageableRegularItem> = ArrayList()
        for (id in config.availableItemIdList) {
            available.add(
                ManageableRegularItem(
                    id,
                    labelMap[id] ?: "",
                    false,
                    flagMap[id] ?: false
                )
            )
        }
        // An empty map means no filtering, so no ids are hidden.
        if (!idToAllowedMap.isEmpty()) {
            val filter = { item: ManageableRegularItem -> isAllowed(idToAllowedMap, item) }
            val hiddenVisible = visible.filter { !filter(it) }
            // Hidden ids keep their stored order. Each load recomputes them, so a `reload`
            // replaces what an earlier load remembered.
            hiddenVisibleIds = hiddenVisible.map { it.id }
            val hiddenAvailable = available.filter { !filter(it) }
            hiddenAvailableIds = hiddenAvailable.map { it.id }
            visible = visible.filter(filter) as MutableList<ManageableRegularItem>
            available = available.filter(filter) as MutableList<ManageableRegularItem>
        } else {
            hiddenVisibleIds = emptyList()
            hiddenAvailableIds = emptyList()
        }
        return buildList(visible, available)
    }

    private fun buildList(
        visible: List<ManageableRegularItem>, available: List<ManageableRegularItem>
    ): ManageableList {
        // Mutable copies are taken so that edits to the list do not change the caller's
        // collections. The range is computed from the same items.
        val visibleItems = visible.toMutableList()
        val availableItems = available.toMutableList()
        val visibleRange = computeVisibleRange(visible)
        return ManageableList(
            visibleItems,
            availableItems,
            createVisibleHeader(),
            createAvailableHeader(),
            createResetItem(),
            visibleRange
        )
    }

    // Positions of the visible items in the display list, shifted by one when a header comes first.
    fun computeVisibleRange(visibleItems: List<ManageableRegularItem>): IntRange {
        if (visibleItems.isEmpty()) {
            return IntRange.EMPTY
        }
        // For example, three items with a header give 1..3, and three items without a header give
        // 0..2.
        val visibleHeaderOffset = if (createVisibleHeader() != null) 1 else 0
        val initialIndex = visibleHeaderOffset
        val finalIndex =
            if (visibleHeaderOffset != 0) visibleItems.size else visibleItems.size - 1
        return IntRange(initialIndex, finalIndex)
    }

    fun reload() {
        // `prepareForReload` runs before `loadList`, so any state it resets is already in place
        // when the maps are read.
        prepareForReload()
        val newList = loadList()
        // The existing `list` object is updated in place rather than replaced, because `list` is a
        // val and other code may hold a reference to it.
        list.copyFrom(newList)
    }

    /**
     * Nothing is saved when storage is unavailable. The ids are written in current display order,
     * with the hidden ids appended after each group. For example, visible [c, a] with hidden [x]
     * is stored as [c, a, x].
     */
    fun save() {
        val settings = UserPersistentStorage.getInstance() ?: return
        val visibleIds: MutableList<String> = ArrayList()
        for (item in list.visibleItems) {
            visibleIds.add(item.id)
        }
        val availableIds: MutableList<String> = ArrayList()
        for (item in list.availableItems) {
            availableIds.add(item.id)
        }
        visibleIds.addAll(hiddenVisibleIds)
        availableIds.addAll(hiddenAvailableIds)
        val config = ManageableItemConfig(visibleIds, availableIds)
        settings.setManageableItemConfig(storageKey, config)
    }
}
