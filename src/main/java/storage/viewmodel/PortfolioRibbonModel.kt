/*
 * Exposes the non-static PortfolioRibbonData entries to the ManageableItemCodec, keyed by id.
 * Allowed flags and labels are cached in lazily built maps. persistChanges saves the metrics
 * through EventBus.layoutStore.
 */
package storage.viewmodel

import app.compat.AndroidResources
import app.manage.EventBus
import app.manage.ManageableItemCodec
import app.activity.account.PortfolioRibbonData
import sab.gt.app.R
import app.shared.persistent.UserPersistentStorage

class PortfolioRibbonModel(storageKey: String) : ManageableItemCodec(storageKey) {

    private lateinit var savedIdToLabelMap: MutableMap<String, String>
    private lateinit var savedIdToAllowedMap: MutableMap<String, Boolean>

    /**
     * Always reports 1, whatever the current state holds.
     */
    override fun getSelectedCount(): Int = 1

    override val hiddenLabel: String
        get() = AndroidResources.getString(R.string.HIDDEN)

    override val allowedMap: MutableMap<String, Boolean>
        get() {
            if (!::savedIdToAllowedMap.isInitialized) {
                // Built from values(), while labelMap is built from allValues(). The two maps
                // therefore come from different sources.
                savedIdToAllowedMap = PortfolioRibbonData.values()
                    .filter { !it.isStatic() }
                    .associateBy({ it.id }, { it.allowed() })
                    .toMutableMap()
            }
            return savedIdToAllowedMap
        }

    /**
     * Unlike the cached map's fresh copy elsewhere, this returns the cached allowedMap itself, so
     * writes here change it.
     */
    override val allowedMapView: MutableMap<String, Boolean>
        get() = allowedMap

    override val labelMap: MutableMap<String, String>
        get() {
            if (!::savedIdToLabelMap.isInitialized) {
                // Static entries are skipped, and a null longLabel is stored as "".
                savedIdToLabelMap = PortfolioRibbonData.allValues()
                    .filter { !it.isStatic() }
                    .associateBy({ it.id }, { it.longLabel ?: "" })
                    .toMutableMap()
            }
            return savedIdToLabelMap
        }

    override val manageTitle: String
        get() = AndroidResources.getString(R.string.RIBBON_MANAGE_METRICS)

    override fun persistChanges() {
        val storage = UserPersistentStorage.getInstance()
        // If getInstance returns null, the metrics are not saved.
        if (storage != null) {
            EventBus.layoutStore.saveMetrics(storage)
        }
    }
}
