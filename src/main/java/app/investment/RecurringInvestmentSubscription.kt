/*
 * Keeps the recurring investments for the current account and one market data record per conid,
 * and tells the attached fragment when either changes. onStart registers with
 * RecurringInvestmentManager and loads; each manager change calls loadData again, which
 * unsubscribes and clears the old records before subscribing the new ones. Record updates reach
 * the fragment through recordListener, and filteredItems narrows the list by conid or by symbol.
 * loadData and unregisterRecords are synchronized on this subscription, and the collections are
 * concurrent so readers can iterate while a load runs.
 */
package app.investment

import app.flags.IntFlags
import app.flags.MarketDataField
import app.jaltavio.TradesSubscriptionBase
import app.records.RecordHolder
import control.Control
import control.ControlProvider
import control.Record
import app.records.RecordListener
import orders.list.CaseInsensitiveKey
import app.activity.base.ActivityHost
import sab.gt.activity.recurringinvesttment.BaseRecurringInvestmentFragment
import app.shared.activity.base.BaseSubscription
import app.shared.recurringinvestment.RecurringInvestment
import app.shared.recurringinvestment.RecurringInvestmentListener
import app.shared.recurringinvestment.RecurringInvestmentManager
import app.shared.util.BaseUIUtil
import text.CoreUtils
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class RecurringInvestmentSubscription(key: BaseSubscription.SubscriptionKey) : TradesSubscriptionBase(key) {
    /**
     * Added in onStart and removed in onStop, so manager changes reload only while the
     * subscription is started.
     */
    private val refreshCallback: RecurringInvestmentListener = RecurringInvestmentListener {
        reloadData(this)
    }

    /**
     * One listener instance is subscribed to every record with the DEFAULT_COLUMNS fields, which
     * lets unregisterRecords unsubscribe each record with that same instance.
     */
    private val recordListener: ControlProvider = RecordHolder(RecordListener { record ->
        notifyRecordChanged(this, record)
    }, DEFAULT_COLUMNS)

    override fun getFragment(): BaseRecurringInvestmentFragment? {
        return super.getFragment() as? BaseRecurringInvestmentFragment
    }

    /**
     * Investments as last loaded; a copy-on-write list lets filteredItems and the adapter iterate
     * while loadData replaces its contents.
     */
    private val conidSubscriptions = CopyOnWriteArrayList<RecurringInvestment>()

    /**
     * One record per investment conId; getRecordMap hands out this live map itself.
     */
    private val recordsByConid = ConcurrentHashMap<Int, Record>()

    override fun getFilter(): CaseInsensitiveKey? {
        return super.getFilter()
    }

    fun getRecordMap(): ConcurrentHashMap<Int, Record> {
        return recordsByConid
    }

    /**
     * With no filter, the live list is returned. A ConidFilter matches by conid. Any other filter
     * matches the record's symbol against its key (case ignored), so investments without a record
     * never match.
     */
    val filteredItems: List<RecurringInvestment>
        get() {
            val filter = getFilter() ?: return conidSubscriptions
            return ArrayList<RecurringInvestment>().let { filteredInvestments ->
                if (filter is ConidFilter) {
                    conidSubscriptions.forEach { investment ->
                        if (investment.conId == filter.toDescriptor().conId) {
                            filteredInvestments.add(investment)
                        }
                    }
                } else {
                    conidSubscriptions.forEach { investment ->
                        // The filter's key compares without regard to case (CaseInsensitiveKey).
                        val symbol = recordsByConid[investment.conId]?.symbol()
                        if (symbol != null && filter.key != null && symbol.equals(filter.key, ignoreCase = true)) {
                            filteredInvestments.add(investment)
                        }
                    }
                }
                filteredInvestments
            }
        }

    /**
     * The empty placeholder shows only when there are no investments and the manager is not
     * loading, so a load in progress is not shown as an empty list.
     */
    val isEmptyState: Boolean
        get() = conidSubscriptions.isEmpty() && !RecurringInvestmentManager.getInstance().isLoading

    /**
     * Old records are unsubscribed and cleared before the current data is read, so a reload does
     * not add duplicates. Group accounts see all investments. One load at a time: the manager's change (its answer's
     * thread) and the start may load together, and two clears before two adds listed each plan twice.
     */
    @Synchronized
    override fun loadData() {
        super.loadData()
        Control.getInstance().currentAccount?.also { currentAccount ->
            unregisterRecords()

            val data = if (currentAccount.isGroupAccount) {
                RecurringInvestmentManager.getInstance().allInvestments
            } else {
                RecurringInvestmentManager.getInstance().currentInvestments
            }

            if (data.size > 0) {
                Control.getInstance().ensureSessionStats().clearCounters()
            }

            data.forEach { investment ->
                if (!recordsByConid.containsKey(investment.conId)) {
                    Control.getInstance().getRecord(investment.conId.toString()).also { record ->
                        recordsByConid[investment.conId] = record
                        record.subscribe(recordListener)
                    }
                }
            }

            conidSubscriptions.addAll(data)
        }

        // This call is outside the account block, so the fragment refreshes even when there is no
        // current account and the lists were left untouched.
        fragment?.onDataSetChanged()

        BaseUIUtil.runOnUiOrPlatform {
            updatePlaceholder(this)
        }
    }

    @Synchronized
    private fun unregisterRecords() {
        conidSubscriptions.clear()

        recordsByConid.forEach { (_, records) ->
            records.unsubscribe(recordListener)
        }

        recordsByConid.clear()
    }

    override fun resetItems() {
        unregisterRecords()
        fragment?.onDataSetChanged()

        super.resetItems()
    }

    /**
     * The filter is stored and true is always returned; with reload set, loaded data is reset and
     * data not yet loaded is requested.
     */
    override fun setFilter(`val`: CaseInsensitiveKey?, reload: Boolean): Boolean {
        setTradesFilter(`val`)

        if (reload) {
            if (isDataLoaded) {
                resetItems()
            } else {
                requestData(true)
            }
        }

        return true
    }

    override fun onFragmentAttached(host: ActivityHost) {
        super.onFragmentAttached(host)
        fragment?.showHidePlaceholder(isEmptyState)
    }

    override fun onStart() {
        super.onStart()
        RecurringInvestmentManager.getInstance().addListener(refreshCallback)
        loadData()
    }

    override fun onStop() {
        super.onStop()
        RecurringInvestmentManager.getInstance().removeListener(refreshCallback)
    }

    companion object {
        private val DEFAULT_COLUMNS = IntFlags(
            MarketDataField.FieldId14,
            MarketDataField.FieldId18,
            MarketDataField.FieldId19,
            MarketDataField.FieldId478
        )

        private fun updatePlaceholder(subscription: RecurringInvestmentSubscription) {
            subscription.fragment?.showHidePlaceholder(subscription.isEmptyState)
        }

        private fun notifyRecordChanged(subscription: RecurringInvestmentSubscription, rec: Record) {
            subscription.fragment?.onRecordChanged(rec)
        }

        private fun reloadData(subscription: RecurringInvestmentSubscription) {
            subscription.loadData()
        }
    }
}
