/*
 * Describes every OrdersTradesPageType to the ManageableItemCodec, keyed by codeName(). The
 * allowed map and the label map are each built once, on first read, and then cached.
 * persistChanges saves the tabs through EventBus.layoutStore.
 */
package storage.viewmodel

import app.compat.AndroidResources
import app.manage.EventBus
import app.manage.ManageableItemCodec
import sab.gt.app.R
import sab.gt.shared.orderstrades.OrdersTradesPageType
import app.shared.persistent.UserPersistentStorage

class OrdersTradesModel(storageKey: String) : ManageableItemCodec(storageKey) {

    private lateinit var savedIdToLabelMap: HashMap<String, String>
    private lateinit var savedIdToAllowedMap: HashMap<String, Boolean>

    // Orders and trades properties
    override val allowedMap: MutableMap<String, Boolean>
        get() {
            // The first read fills the map from the page types. Later reads return the same
            // mutable map, so edits made through it persist for this instance.
            if (!::savedIdToAllowedMap.isInitialized) {
                savedIdToAllowedMap = hashMapOf()
                OrdersTradesPageType.values().forEach { pt ->
                    savedIdToAllowedMap[pt.codeName()] = pt.enabledWithFilter(false)
                }
            }
            return savedIdToAllowedMap
        }

    override val labelMap: MutableMap<String, String>
        get() {
            if (!::savedIdToLabelMap.isInitialized) {
                savedIdToLabelMap = hashMapOf()
                OrdersTradesPageType.values().forEach { pt ->
                    savedIdToLabelMap[pt.codeName()] = pt.title()
                }
            }
            return savedIdToLabelMap
        }

    /**
     * A new empty map is returned on every access, so entries written to it are not kept.
     */
    override val allowedMapView: HashMap<String, Boolean>
        get() = HashMap()

    /**
     * Typed Nothing?, so this property and footerText are always null.
     */
    override val visibleLabel: Nothing?
        get() = null

    override val footerText: Nothing?
        get() = null

    override val manageTitle: String
        get() = AndroidResources.getString(R.string.MANAGE_TABS)

    override fun persistChanges() {
        val storage = UserPersistentStorage.getInstance()
        // When there is no storage instance, nothing is saved.
        if (storage != null) {
            EventBus.layoutStore.saveTabs(storage)
        }
    }

    override fun getSelectedCount(): Int = state().items().size

}
