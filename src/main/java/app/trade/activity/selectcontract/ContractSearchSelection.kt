/*
 * Extends the industry search subscription with one preselected contract given by conid. The
 * Record is looked up once at construction and pushed to the quote list container fragment when it
 * binds. Between loadIndustries and onStop it is kept live through a market data listener, and
 * each update that listener receives is forwarded to the fragment as the active contract.
 */
package app.trade.activity.selectcontract

import control.Control
import control.ControlProvider
import control.Record
import app.flags.IntFlags
import app.flags.MarketDataField
import app.activity.base.ActivityHost
import app.impact.search.IndustrySearchSubscription
import app.shared.activity.base.BaseSubscription
import text.CoreUtils

class ContractSearchSelection(key: BaseSubscription.SubscriptionKey, flag: Boolean, text: String?, conid: String?) : IndustrySearchSubscription(key, flag, text) {
    /**
     * getConnection supplies the FLAGS field set. onRecord forwards an update only while the
     * current quoteListFragment is a QuoteListContainerFragment.
     */
    private val listener: ControlProvider = object : ControlProvider {
        override fun getConnection(): IntFlags? {
            return FLAGS
        }

        override fun onRecord(record: Record) {
            super.onRecord(record)
            val fragment = quoteListFragment
            if (fragment is QuoteListContainerFragment) {
                fragment.updateActiveContract(record)
            }
        }
    }
    private val record: Record?

    init {
        /**
         * A null or blank conid leaves record null, which turns every override below into a plain
         * call to the base class.
         */
        record =
            if (CoreUtils.isNotBlank(conid)) Control.getInstance().getRecordByConid(conid) else null
    }

    override fun bindFragment(activityHost: ActivityHost) {
        super.bindFragment(activityHost)
        if (record != null && activityHost is QuoteListContainerFragment) {
            activityHost.updateActiveContract(record)
        }
    }

    override fun loadIndustries() {
        super.loadIndustries()
        // sendRecordList is called only when subscribeListener returns true. onStop mirrors this
        // with unsubscribeListener, and it does so before the base stop runs.
        if (record != null && record.subscribeListener(listener, true)) {
            Control.getInstance().sendRecordList(
                listOf(
                    record
                )
            )
        }
    }

    override fun onStop() {
        if (record != null && record.unsubscribeListener(listener, true)) {
            Control.getInstance().sendRecordList(
                listOf(
                    record
                )
            )
        }
        super.onStop()
    }

    companion object {
        // Market data fields requested for the selected contract
        private val FLAGS = IntFlags(
            MarketDataField.SYMBOL,
            MarketDataField.SEC_TYPE,
            MarketDataField.FieldId19,
            MarketDataField.FieldId478,
            MarketDataField.EXTERNAL_POSITION_HOLDER,
            MarketDataField.FieldId17,
            MarketDataField.FieldId15
        )
    }
}
