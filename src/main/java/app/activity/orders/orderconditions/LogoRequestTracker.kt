package app.activity.orders.orderconditions

import android.graphics.Bitmap
import app.config.AppServices
import app.contract2.ContractDescriptor
import ixrivik.IxriVik
import sab.gt.shared.logos.CompanyLogoLoader
import app.shared.util.ThemeUtils
import java.util.UUID

/** Manages company logo fetching and update. */
class LogoRequestTracker(private val listener: ConditionsRefreshable) : ConditionsListener {
    /**
     * One logo size is used both to build the pending-query key and to request the logo, so
     * replies match the keys.
     */
    companion object Defaults {
        val logoType = CompanyLogoLoader.CompanyLogoType.MARK_SMALL
    }

    /**
     * Map where the key is a remote request identifier, and the value is a set of
     * references to UI items that will receive new resource (e.g. bitmap) as soon as it arrives
     * from the remote resource.
     */
    private val pendingRefs: MutableMap<String, MutableSet<ConditionItemRef>> = mutableMapOf()

    /** App callback for Logo requests. */
    private val logoLoadCallback: IxriVik.LoaderListener = IxriVik.LoaderListener { imageId, errMsg ->
        pendingRefs.remove(CompanyLogoLoader.toLogoQuery(imageId))?.apply {
            // Replacing each item with a copy that has a fresh marketDataParam id makes the UI
            // treat it as changed and load the logo again.
            forEach {
                val homItem = it.item as ConditionCellItem
                it.item = homItem.copy(
                    marketDataParam = homItem.marketDataParam.copy(
                        // Generate new temporary id to force re-fetch
                        id = UUID.randomUUID().toString(),
                    )
                )
            }

            removeListenerIfIdle()
            listener.refresh()
        }
    }

    override fun onItemChanged(conditionCellRef: ConditionItemRef) {
        val homItem = conditionCellRef.item as ConditionCellItem
        val conIdEx = homItem.uiOrderConditionParam.conditionCondIdEx ?: return

        // The loader listener is registered only when the first ref becomes pending, and removed
        // once none remain.
        if (pendingRefs.isEmpty()) {
            CompanyLogoLoader.getInstance().addListener(logoLoadCallback)
        }

        val conDes = ContractDescriptor(conIdEx)
        // The key includes the theme name, so the same contract under a different theme is a
        // separate pending entry.
        val logoQuery = CompanyLogoLoader.buildLogoQuery(conDes.conId.toString(), Defaults.logoType, ThemeUtils.getThemeName(AppServices.getInstance().application))

        if (pendingRefs.containsKey(logoQuery)) {
            pendingRefs[logoQuery]?.add(conditionCellRef) // Add a reference to the changed item.
        } else {
            pendingRefs[logoQuery] = mutableSetOf(conditionCellRef)
        }

        // A null bitmap from the cached lookup triggers a remote request, whose reply arrives
        // through logoLoadCallback.
        CompanyLogoLoader.getInstance().loadLogoForConid(conDes.conId, Defaults.logoType, homItem.id.hashCode()) {
            if (it != null) {
                dropPendingRef(logoQuery, conditionCellRef)
            }
            requestFallbackLogo(conDes, it)
        }
    }

    override fun onItemSelected(item: ConditionCellItem) {
        val conIdEx = item.uiOrderConditionParam.conditionCondIdEx ?: return
        val logoQuery = CompanyLogoLoader.buildLogoQuery(ContractDescriptor(conIdEx).conId.toString(), Defaults.logoType, ThemeUtils.getThemeName(AppServices.getInstance().application))

        // Drops every pending ref for this item so a late logo reply no longer rewrites it.
        pendingRefs[logoQuery]?.apply {
            // Remove pending refs related to the currently selected item
            removeIf {
                it.item.id == item.id
            }

            // No more pending refs for that query, cleaning it up from the map
            if (isEmpty()) {
                pendingRefs.remove(logoQuery)
            }
        }

        if (pendingRefs.isEmpty()) {
            // No pending refs, no need to listen for logo refresh
            CompanyLogoLoader.getInstance().removeListener(logoLoadCallback)
        }
    }

    override fun onClear() {
        // NOT USED
    }

    override fun onRefresh() {
        // NOT USED
    }

    private fun dropPendingRef(logoQuery: String, ref: ConditionItemRef) {
        pendingRefs[logoQuery]?.apply {
            remove(ref)
            if (isEmpty()) {
                pendingRefs.remove(logoQuery)
            }
        }
        removeListenerIfIdle()
    }

    private fun removeListenerIfIdle() {
        if (pendingRefs.isEmpty()) {
            CompanyLogoLoader.getInstance().removeListener(logoLoadCallback)
        }
    }

    private fun requestFallbackLogo(conDesc: ContractDescriptor, bitmap: Bitmap?) {
        if (bitmap == null) {
            CompanyLogoLoader.getInstance().requestLogo(conDesc.conId, Defaults.logoType, ThemeUtils.getThemeName(AppServices.getInstance().application))
        }
    }
}
