/*
 * Drives a portfolio ribbon. It listens to PortfolioTotalsManager for partition updates, stores
 * the latest settings and rebuilds one of two layouts into a single MutableStateFlow of
 * PortfolioRibbonViewState. The portrait non-tablet layout fills a map of static elements and a
 * drop-down list of dynamic ones. The other layout fills one flat list headed by a summary
 * element. Dynamic entries are filtered and ordered by a persisted visibility and order config.
 * One-shot events are published as fresh marker objects inside copied state and are nulled again
 * by the clear methods.
 */
package app.activity.account

import account.AccountAnnotateData
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import portfolio.Partition
import portfolio.PortfolioPosition
import app.activity.portfolio.PortfolioTotalsManager
import app.shared.activity.base.ActivityStateHost
import app.shared.activity.base.BaseSubscription
import shared.app.BaseTwsPlatform
import app.shared.persistent.UserPersistentStorage

class AccountRibbonPresenter(subscriptionKey: BaseSubscription.SubscriptionKey) :
        ActivityStateHost(subscriptionKey),
        PortfolioTotalsManager.Listener, AccountSelector.AccountSelectionListener {
    /**
     * Latest settings taken from a partition update. While it is null, both builders publish empty
     * collections.
     */
    private var partition: PortfolioPosition? = null

    /**
     * Single source of UI state. Changes are published as copied values, except where fields are
     * written in place, as the clear methods and setPortraitAndNotTablet do.
     */
    internal val viewState = MutableStateFlow(
        PortfolioRibbonViewState(
            isDropDownListOpened = UserPersistentStorage.getInstance()?.isPortfolioRibbonDropdownOpened
                ?: false, // Initialize with appropriate defaults
            portraitDropDownList = emptyList(),
            staticPortraitElementMap = emptyMap(),
            landScapeTabletList = emptyList(),
            isPortraitAndNotTablet = true,
            toggleDropDownEvent = null,
            ribbonVisibilityChangedEvent = null,
            ribbonElementsReorderedEvent = null
        )
    )
    /**
     * Built once at construction from the persisted config and reloaded only by
     * rebuildOrderedRibbon. staticRibbonData below is not reassigned anywhere in this class.
     */
    private var orderedRibbonData = buildOrderedRibbonData()
    private var staticRibbonData = PortfolioRibbonData
            .all()
            .filter { ribbonData -> ribbonData.isStatic }

    // Rebuilds the ribbon when the partition data changes
    private fun applyPartitionUpdate(partition: Partition) {
        // Only the settings are kept. The layout matching the current orientation flag is rebuilt,
        // and the other layout's data stays as last built.
        this.partition = partition.settings
        // Update the ViewState accordingly
        if (viewState.value.isPortraitAndNotTablet) buildExpandedRibbon()
        else buildCollapsedRibbon()
    }

    private fun notifyVisibilityChanged() {
        // A fresh marker in a copied state signals the change. clearVisibilityEvent nulls it
        // afterwards.
        viewState.value = viewState.value.copy(
            ribbonVisibilityChangedEvent = AccountStateMarker()
        )
    }

    /**
     * Manager callback. The update is moved onto the main thread through runOnMainThread before
     * any state is touched.
     */
    override fun onPartition(partition: Partition) {
        BaseTwsPlatform.runOnMainThread {
            applyPartitionUpdate(partition)
        }
    }
    /**
     * Returns the non-static ribbon entries whose ids appear in the persisted visible list, sorted
     * by their position in that list. It returns an empty list when the storage instance or the
     * config is missing.
     */
    fun buildOrderedRibbonData(): List<PortfolioRibbonData> {
        val config = UserPersistentStorage.getInstance()
                ?.getManageableItemConfig("PORTFOLIO_RIBBON_DYNAMIC_METRICS_ORDER_AND_VISIBILITY")
                ?: return emptyList()

        val dynamic = PortfolioRibbonData
            .all()
            .filterNot { ribbonData -> ribbonData.isStatic }
            .filter { ribbonData -> ribbonData.id in config.visibleItemIdList }

        // Maps each visible id to its index. For example, [b, a, c] gives {b=0, a=1, c=2}, so
        // matching entries come out b, a, c. If an id repeats, toMap keeps its last index.
        val orderMap = config.visibleItemIdList
            .mapIndexed { index, id -> id to index }
            .toMap()

        // Every entry reaching the sort passed the id filter above, so none falls back to -1 here.
        return dynamic.sortedWith(RibbonOrderComparator(orderMap))
    }
    /**
     * Clicks toggle the drop-down only in the portrait non-tablet layout and are ignored
     * otherwise.
     */
    override fun onRibbonItemClick() {
        if (viewState.value.isPortraitAndNotTablet) {
            toggleDropDown()
        }
    }

    // Orders ribbon data by configured position; unknown ids sort as -1
    private class RibbonOrderComparator(
        private val order: Map<String, Int>
    ) : Comparator<PortfolioRibbonData> {
        /**
         * Both arguments must be non-null or !! throws. A -1 places unknown ids before every
         * configured one, and sortedWith is stable, so equal positions keep their input order.
         */
        override fun compare(o1: PortfolioRibbonData?, o2: PortfolioRibbonData?): Int {
            val o1Id = order[o1!!.id] ?: -1
            val o2Id = order[o2!!.id] ?: -1
            return compareValues(o1Id, o2Id)
        }
    }
    /**
     * Read-only view of the same flow, for collectors.
     */
    fun getViewState(): StateFlow<PortfolioRibbonViewState> = viewState
    /**
     * Writes into the current value without emitting, so collectors only see the null once a later
     * copy is published.
     */
    fun clearReorderEvent() {
        viewState.value.ribbonElementsReorderedEvent = null
    }
    /**
     * Same in-place clearing as clearReorderEvent.
     */
    fun clearVisibilityEvent() {
        viewState.value.ribbonVisibilityChangedEvent = null
    }
    // Function to toggle the drop-down state
    fun toggleDropDown() {
        // The new flag is persisted first, so the viewState initializer restores it the next time
        // a presenter is constructed.
        val isOpened = !viewState.value.isDropDownListOpened
        UserPersistentStorage
                .getInstance()
                ?.setPortfolioRibbonDropdownOpened(isOpened)
        viewState.value = viewState.value.copy(
            isDropDownListOpened = isOpened,
            toggleDropDownEvent = AccountTypeMarker()
        )
    }

    /**
     * Same in-place clearing as clearReorderEvent.
     */
    fun clearToggleDropDownEvent() {
        viewState.value.toggleDropDownEvent = null
    }

    fun rebuildOrderedRibbon() {
        orderedRibbonData = buildOrderedRibbonData()
        // Reloading the config, rebuilding the current layout and publishing the reorder event all
        // happen between disabling and re-enabling the handler.
        setHandlerEnabled(false)
        if (viewState.value.isPortraitAndNotTablet) buildExpandedRibbon()
        else buildCollapsedRibbon()
        // The event is emitted with a copy of the rebuilt state. Clearing it by mutation stays
        // silent.
        viewState.value = viewState.value.copy(ribbonElementsReorderedEvent = AccountPlaceholder())
        setHandlerEnabled(true)
    }

    /**
     * Fills the portrait layout: static entries go into a map keyed by id, and dynamic ones go
     * into the drop-down list in configured order. An entry is shown only when its adapter value,
     * with null read as empty, is non-blank after trim, or when its data allows empty values. For
     * example, a value of "  " is hidden unless visibleWhenValueIsEmpty is true.
     */
    private fun buildExpandedRibbon() {
        val portraitDropDownList: MutableList<IRibbonElement> = mutableListOf()
        val staticPortraitElementMap: MutableMap<String, RibbonElement> = mutableMapOf()
        // The local copy lets the null check smart-cast the mutable property.
        val partition = partition

        if (partition != null) {
            // Add static ribbon elements
            staticRibbonData.forEach { ribbonData ->
                val value = ribbonData
                        .partitionAllocationDataAdapter
                        .data(partition) ?: ""
                if (value.trim().isNotEmpty() || ribbonData.visibleWhenValueIsEmpty()) {
                    staticPortraitElementMap[ribbonData.id] = RibbonElement(
                        portfolioRibbonData = ribbonData,
                        value = value,
                        accountAnnotateData = partition.positions[
                                ribbonData.partitionAllocationDataAdapter.flag()
                        ] as AccountAnnotateData?,
                        isPlaceHolder = false
                    )
                }
            }

            // Remembers the last element actually added, for the placeholder below.
            var lastRibbonElement: RibbonElement? = null
            // Add dynamic elements from the ordered data
            orderedRibbonData.forEach { ribbonData ->
                val value = ribbonData
                        .partitionAllocationDataAdapter
                        .data(partition) ?: ""
                if (value.trim().isNotEmpty() || ribbonData.visibleWhenValueIsEmpty()) {
                    val ribbonElement = RibbonElement(
                        portfolioRibbonData = ribbonData,
                        value = value,
                        accountAnnotateData = partition.positions[
                                    ribbonData.partitionAllocationDataAdapter.flag()
                        ] as AccountAnnotateData?,
                        isPlaceHolder = false
                    )
                    lastRibbonElement = ribbonElement
                    portraitDropDownList.add(ribbonElement)
                }
            }
            // An odd number of dynamic elements gets a trailing placeholder
            if (orderedRibbonData.size > 4 && orderedRibbonData.size % 2 == 1) {
                // The test counts configured entries, not added ones. With 5 configured it appends
                // a placeholder copy of the last shown element; with 4 or 6 it appends nothing. If
                // no element was shown, nothing is appended. The copy keeps the same id, and the
                // diff callback tells it apart by isPlaceHolder.
                lastRibbonElement?.copy(isPlaceHolder = true)?.let { portraitDropDownList.add(it) }
            }
        }

        // Published even when partition is null, which empties both collections.
        viewState.value = viewState.value.copy(
            portraitDropDownList = portraitDropDownList,
            staticPortraitElementMap = staticPortraitElementMap
        )
    }

    /**
     * Returns early on an unchanged flag, so repeated calls do not rebuild.
     */
    fun setPortraitAndNotTablet(isPortraitAndNotTablet: Boolean) {
        if (viewState.value.isPortraitAndNotTablet == isPortraitAndNotTablet) return
        // Written into the current value in place. It reaches collectors through the copy the
        // builder then publishes, and only if that copy differs from the current value under
        // StateFlow equality.
        viewState.value.isPortraitAndNotTablet = isPortraitAndNotTablet
        if (viewState.value.isPortraitAndNotTablet) buildExpandedRibbon()
        else buildCollapsedRibbon()
    }
    /**
     * Fills the single list used when isPortraitAndNotTablet is false. The NLV and PnL summary
     * comes first, then funds on hold if shown, then the visible dynamic entries. No static
     * elements or placeholder are added.
     */
    private fun buildCollapsedRibbon() {
        val landScapeTabletList: MutableList<IRibbonElement> = mutableListOf()
        val partition = partition
        if (partition != null) {
            // The NLV text comes from the unformatted net liquidation entry, while its annotation
            // is looked up under the net liquidation flag.
            val fastNetValue = PortfolioRibbonData.UNFORMATTED_NET_LIQUIDATION.partitionAllocationDataAdapter.data(partition) ?: ""
            val portraitPortfolioSummaryRibbonElement = RibbonNlvAndPnlMetricsElement(
                nlvValue = fastNetValue,
                nlvAccountAnnotateData = partition.positions[PortfolioRibbonData.NET_LIQUIDATION.partitionAllocationDataAdapter.flag()] as AccountAnnotateData?,
                dailyPnlValue = PortfolioRibbonData.DAILY_PNL.partitionAllocationDataAdapter.data(partition) ?: "",
                dailyPnlPercValue = PortfolioRibbonData.DAILY_PNL_PCT.partitionAllocationDataAdapter.data(partition) ?: "",
                realizedPnlPercValue = PortfolioRibbonData.REALIZED_PNL.partitionAllocationDataAdapter.data(partition) ?: "",
                unrealizedPnlPercValue = PortfolioRibbonData.UNREALIZED_PNL.partitionAllocationDataAdapter.data(partition) ?: ""
            )

            // Null when hidden by the same empty-value rule, and then left out of the list.
            val portraitRibbonFundsOnHoldElement = PortfolioRibbonData.FUNDS_ON_HOLD.let { ribbonData ->
                val value = ribbonData
                        .partitionAllocationDataAdapter
                        .data(partition) ?: ""
                if (value.trim().isNotEmpty() || ribbonData.visibleWhenValueIsEmpty()) {
                    RibbonFundsOnHoldElement(
                        portfolioRibbonData = ribbonData,
                        value = value,
                        accountAnnotateData = partition.positions[
                                ribbonData.partitionAllocationDataAdapter.flag()
                        ] as AccountAnnotateData?
                    )
                } else null
            }

            val portraitDropDownList = mutableListOf<IRibbonElement>()

            // Add dynamic elements from the ordered data
            orderedRibbonData.forEach { ribbonData ->
                val value = ribbonData
                        .partitionAllocationDataAdapter
                        .data(partition) ?: ""
                if (value.trim().isNotEmpty() || ribbonData.visibleWhenValueIsEmpty()) {
                    portraitDropDownList.add(
                        RibbonElement(
                            portfolioRibbonData = ribbonData,
                            value = value,
                            accountAnnotateData = partition.positions[
                                    ribbonData.partitionAllocationDataAdapter.flag()
                            ] as AccountAnnotateData?,
                            isPlaceHolder = false
                        )
                    )
                }
            }

            landScapeTabletList.add(portraitPortfolioSummaryRibbonElement)
            portraitRibbonFundsOnHoldElement?.let { landScapeTabletList.add(it) }
            landScapeTabletList.addAll(portraitDropDownList)
        }
        viewState.value = viewState.value.copy(
            landScapeTabletList = landScapeTabletList
        )
    }

    /**
     * The visible argument is not stored; only the event is published, on the main thread.
     */
    override fun onVisibility(visible: Boolean) {
        BaseTwsPlatform.runOnMainThread {
            notifyVisibilityChanged()
        }
    }

    /**
     * Subscribes for the flag of every ribbon entry that has one, plus "af". mapNotNull skips
     * entries whose flag is null.
     */
    override fun onSubscribe() {
        // Register the listener with PortfolioTotalsManager
        PortfolioTotalsManager.INSTANCE.addListener(
                this,
                PortfolioRibbonData.all().mapNotNull { ribbonData ->
                    ribbonData.partitionAllocationDataAdapter.flag()
                } + "af"
        )
    }

    /**
     * Pairs with onSubscribe by removing the same listener instance.
     */
    override fun onUnsubscribe() {
        // Unregister the listener
        PortfolioTotalsManager.INSTANCE.removeListener(this)
    }
}
