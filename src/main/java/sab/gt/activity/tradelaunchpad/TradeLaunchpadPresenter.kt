/*
 * Feeds the trade launchpad screen a list of instruments. It uses the parent's recent records when
 * there are any, and otherwise up to five popular instruments fetched once through a contracts
 * request. It also passes portfolio totals and trade links to the bound host, but only when that
 * host is a TwsTradeLaunchpadFragment. Subscribing registers the totals listener, loads popular
 * instruments when no records exist, and requests links. Unsubscribing removes the totals listener
 * and the record subscriptions before the parent's teardown runs. recordList is shared state: the
 * contracts callback fills it, and later loads and unsubscribes reuse it.
 */
package sab.gt.activity.tradelaunchpad

import api.LinkItem
import api.LinkType
import api.LinksListener
import app.contract2.ContractDescriptor
import app.contract2.ContractDetailsOpener
import app.contract2.EtVariantRequest
import control.AllowedFeatures
import control.Control
import control.Record
import app.flags.IntFlags
import app.flags.MarketDataField
import portfolio.Partition
import portfolio.PartitionAllocationDataAdapter
import app.activity.base.ActivityHost
import app.activity.portfolio.PortfolioTotalsManager
import app.activity.portfolio.RecurringInvestmentSubscription
import app.impact.search.ContractsHandler
import app.impact.search.MostActiveOptionsSubscription
import app.shared.activity.base.BaseSubscription
import shared.app.BaseTwsPlatform
import text.CoreUtils
import app.uar.UarDataManager

class TradeLaunchpadPresenter(key: BaseSubscription.SubscriptionKey) :
    RecurringInvestmentSubscription(key) {

    /**
     * Popular records, capped at five by loadPopularInstruments. Once filled, later loads
     * resubscribe these records instead of requesting new ones.
     */
    private val recordList = mutableListOf<Record>()

    private var portfolioTotalsListener = object : PortfolioTotalsManager.Listener {
        override fun onPartition(partition: Partition) {
            // Totals callbacks are moved to the UI thread before touching the host; if the host is
            // gone or is another type, the update is dropped.
            BaseTwsPlatform.runOnUiThread {
                (host as? TwsTradeLaunchpadFragment)?.onPortfolioTotals(partition)
            }
        }
    }

    companion object {}


    /**
     * Extends the parent's column set rather than replacing it; FieldId617 is added only when the
     * chart time zone feature is allowed.
     */
    override fun createColumnSet(): IntFlags {
        return super.createColumnSet().apply {
            add(MarketDataField.FieldId0)
            merge(ContractDetailsOpener.createAttributeSet())
            if (AllowedFeatures.isChartTimeZoneEnabled()) {
                add(MarketDataField.FieldId617)
            }
        }
    }

    // Falls back to the popular records when there are no recent ones
    override fun recentList(): List<Record> {
        // recordList can itself still be empty before the popular request returns, so callers may
        // get an empty list.
        return super.recentList().takeUnless { it.isEmpty() } ?: recordList
    }

    override fun onRecordsChanged() {

        (host as? TwsTradeLaunchpadFragment)?.let { fragment ->
            val records = super.recentList()
            if (records.isNotEmpty()) {
                fragment.onRecentListUpdated()
            } else {
                fragment.onPopularListUpdated()
            }
        }
    }

    fun loadPopularInstruments() {
        if (recordList.isEmpty()) {
            val message = EtVariantRequest.create()

            val handler = ContractsHandler(object : ContractsHandler.ContractsListener {
                override fun onContractError(reason: String?) {

                }

                override fun onContractsReceived(instruments: ArrayList<MostActiveOptionsSubscription.ContractData>) {
                    // Filling the list and notifying the fragment happen inside post rather than
                    // directly in the handler callback.
                    post {
                        for (contract in instruments) {
                            // Keeps only the first five contracts in response order; with eight
                            // contracts, records for the first five are added and the remaining
                            // three are skipped.
                            if (recordList.size < 5) {
                                val contractId = ContractDescriptor(contract.conId)
                                val record = Control.getInstance().getRecord(contractId)
                                recordList.add(record)
                            }
                        }
                        // Records are subscribed and submitted before the fragment is told, so it
                        // sees the new list when it refreshes.
                        updateRecordSubscriptions()
                        (host as? TwsTradeLaunchpadFragment)?.onPopularListUpdated()
                    }
                }
            })

            Control.getInstance().sendMessage(message, handler)
        } else {
            updateRecordSubscriptions()
        }
    }

    fun updateRecordSubscriptions() {
        val listener = recordFilter
        val finalRecs = mutableListOf<Record>()

        for (record in recordList) {
            // Only records whose subscribeListener returns true reach submitRecords; with five
            // records and three successes, three are submitted.
            if (record.subscribeListener(listener, true)) {
                finalRecs.add(record)
            }
        }
        submitRecords(finalRecs)
    }

    fun removeRecordSubscriptions() {
        val listener = recordFilter
        val finalRecs = mutableListOf<Record>()

        for (record in recordList) {
            // Mirrors updateRecordSubscriptions: the records whose unsubscribe returns true are
            // submitted again through submitRecords.
            if (record.unsubscribeListener(listener, true)) {
                finalRecs.add(record)
            }
        }
        submitRecords(finalRecs)
    }

    override fun onFragmentBinding(fragment: ActivityHost) {
        super.onFragmentBinding(fragment)
        if (fragment is TwsTradeLaunchpadFragment) {
            // Replays the last known partition so a newly bound fragment shows totals without
            // waiting for the next listener callback; nothing happens if none has arrived yet.
            PortfolioTotalsManager.INSTANCE.lastPartition?.let {
                fragment.onPortfolioTotals(it)
            }
            // refreshTradePushAds itself checks that FYI is enabled before watching the setting.
            fragment.refreshTradePushAds()
        }
    }

    override fun onSubscribeInternal() {
        super.onSubscribeInternal()

        PortfolioTotalsManager.INSTANCE.addListener(portfolioTotalsListener,
            PartitionAllocationDataAdapter.ATWS_PORTFOLIO_TOTALS_TRADE_FLAGS)

        (host as? TwsTradeLaunchpadFragment)?.let {
            // Popular instruments are fetched only when loadRecords returns nothing, and only
            // while the host is the launchpad fragment.
            if (loadRecords().isEmpty()) {
                loadPopularInstruments()
            }
            it.refreshTradePushAds()
        }

        // Runs for any host type; the result arrives in linksListener.
        UarDataManager.getOrRequestLinks(LinkType.TRADE, linksListener)
    }

    override fun onUnsubscribeInternal() {
        // Teardown releases this class's listeners and record subscriptions first and calls super
        // last, the reverse of onSubscribeInternal, which calls super first.
        PortfolioTotalsManager.INSTANCE.removeListener(portfolioTotalsListener)

        removeRecordSubscriptions()

        super.onUnsubscribeInternal()
    }

    private val linksListener: LinksListener = object : LinksListener {
        // The link map itself is ignored; a successful load only makes the fragment rebuild its
        // toolbox.
        override fun onLinksLoaded(linksMap: Map<String, List<LinkItem>>) {
            (host as? TwsTradeLaunchpadFragment)?.let {
                it.initToolbox()
            }
        }

        override fun onFailure(reason: String?) {
            // The failure reason goes through CoreUtils.sanitize before it is logged.
            logger.err(".onSubscribe Failed to get links for ${LinkType.TRADE}. Reason: ${CoreUtils.sanitize(reason)}")
        }
    }
}
