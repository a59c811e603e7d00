/*
 * Ties condition cells to market data records: each cell's conditionCondIdEx names a Record, and
 * recordCells maps each record to the cell refs that use it. The tracker stays subscribed to a
 * record while it has cells. A change that touches a tag in flagsHolder refreshes each of that
 * record's cells, then refreshes the list once. onItemChanged adds cells and subscribes,
 * onItemSelected removes them and unsubscribes when none are left, and refreshCell passes
 * restamped cells on to the CellChangeListeners.
 */
package app.activity.orders.orderconditions

import app.flags.IntFlags
import app.flags.MarketDataField
import control.Control
import control.ControlProvider
import control.MarketDataChanges
import control.Record
import shared.app.BaseTwsPlatform
import java.util.UUID

class RecordConditionTracker(
    private val listUpdateListener: ConditionsRefreshable,
    private val flagsHolder: IntFlags,
    private val listeners: List<CellChangeListener>? = null
) : ConditionsListener, ControlProvider {
    interface CellChangeListener {
        fun onCellChanged(cellRef: ConditionItemRef)
    }

    companion object {
        /**
         * Fields that every set below starts from. Each set then adds Volume21, RotatingRef_517,
         * Model_Delta_221 and a few fields of its own, except companyFlags, which holds
         * COMPANY_NAME alone.
         */
        val baseFlags = arrayOf<Int>(MarketDataField.SYMBOL, MarketDataField.SEC_TYPE, MarketDataField.CONTRACT_DESCRIPTION_1, MarketDataField.CONTRACT_DESCRIPTION_2, MarketDataField.CONTRACT_DESCRIPTION_4, MarketDataField.COMPANY_NAME, MarketDataField.IS_EVENT_TRADING)

        val allFlags = IntFlags(*baseFlags, MarketDataField.Volume21, MarketDataField.RotatingRef_517, MarketDataField.AuxPrice_218, MarketDataField.Bid_220, MarketDataField.Ask_219, MarketDataField.Open_221, MarketDataField.LastTradingDay_222, MarketDataField.Model_Delta_221, MarketDataField.issuerId_ex215)

        val optionFlags = IntFlags(*baseFlags, MarketDataField.Volume21, MarketDataField.RotatingRef_517, MarketDataField.MarkYield_228, MarketDataField.Model_Delta_221)

        val orderFlags = IntFlags(*baseFlags, MarketDataField.Volume21, MarketDataField.RotatingRef_517, MarketDataField.Mark_Price_220, MarketDataField.Model_Delta_221)

        val priceFlags = IntFlags(*baseFlags, MarketDataField.Volume21, MarketDataField.RotatingRef_517, MarketDataField.AuxPrice_218, MarketDataField.Bid_220, MarketDataField.Ask_219, MarketDataField.LastTradingDay_222, MarketDataField.Model_Delta_221)

        val eventFlags = IntFlags(*baseFlags, MarketDataField.Volume21, MarketDataField.RotatingRef_517, MarketDataField.Underlying_Symbol_214, MarketDataField.Model_Delta_221)

        val companyFlags = IntFlags(MarketDataField.COMPANY_NAME)
    }

    /**
     * The constructor's flags serve both as the reported connection and as the tags that
     * notifyIfFlagsMatch looks for.
     */
    override fun getConnection(): IntFlags = flagsHolder

    /**
     * Maps each record to the cells that show it. onItemSelected removes a record as soon as its
     * set becomes empty.
     */
    private val recordCells = mutableMapOf<Record, MutableSet<ConditionItemRef>>()
    /**
     * Holds the records currently subscribed. subscribe checks it so that no record is subscribed
     * twice, and onRefresh empties it after dropping every subscription.
     */
    private val activeRecords = mutableMapOf<Record, Boolean>()

    override fun onRecordChange(record: Record, changes: MarketDataChanges?) {
        // The change is handled later through BaseTwsPlatform.post, not inside the callback
        // itself.
        BaseTwsPlatform.post {
            notifyIfFlagsMatch(changes, record)
        }
    }

    private fun notifyIfFlagsMatch(changes: MarketDataChanges?,
                                   record: Record) {
        changes?.let {
            // Null changes, changes with none of the tracked tags and records with no cells are
            // ignored. Otherwise every cell is refreshed and the list is refreshed only once.
            if (flagsHolder.values.any { changes.changedTags.contains(it) }) {
                val recordRows = recordCells[record]
                recordRows?.let { rows ->
                    rows.forEach { refreshCell(it) }
                    listUpdateListener.refresh()
                }
            }
        }
    }

    override fun onItemSelected(item: ConditionCellItem) {
        item.uiOrderConditionParam.conditionCondIdEx?.let { s ->
            val record = Control.instance().getRecord(s)
            val recordRows = recordCells[record]
            // Removes every ref whose item has the selected id, and once none remain the record is
            // unsubscribed and forgotten. A record that is not tracked is left alone.
            recordRows?.let { itemRefs ->
                itemRefs.removeIf { item.id == it.item.id }
                if (itemRefs.isEmpty()) {
                    unsubscribe(record)
                    recordCells.remove(record)
                }
            }
        }
    }

    /**
     * Drops every subscription but keeps recordCells, so the same records can be subscribed again
     * later through onClear or subscribe.
     */
    override fun onRefresh() {
        recordCells.keys.forEach { record ->
            record.unsubscribeListener(this@RecordConditionTracker, true)
            Control.instance().sendRecordSnapshot(record)
        }
        activeRecords.clear()
    }

    override fun onItemChanged(conditionCellRef: ConditionItemRef) {
        val item = conditionCellRef.item as ConditionCellItem
        item.uiOrderConditionParam.conditionCondIdEx?.let { s ->
            val record = Control.instance().getRecord(s)
            // The cell is refreshed before it is stored, so a new cell is updated before the first
            // record change arrives.
            refreshCell(conditionCellRef)
            listUpdateListener.refresh()
            if (recordCells.containsKey(record)) {
                recordCells[record]?.add(conditionCellRef)
            } else {
                recordCells[record] = mutableSetOf(conditionCellRef)
            }
            // This call must come after the ref is stored, because subscribe does nothing for a
            // record missing from recordCells or one already active.
            subscribe(record)
        }
    }

    override fun onClear() {
        // Subscribes every tracked record again, and subscribe skips any record that is still
        // active.
        recordCells.keys.forEach { subscribe(it) }
    }

    fun subscribe(record: Record) {
        if (!activeRecords.containsKey(record) && recordCells.containsKey(record)) {
            record.subscribeListener(this, true)
            Control.instance().sendRecordSnapshot(record)
            activeRecords[record] = true
        }
    }

    fun unsubscribe(record: Record) {
        record.unsubscribeListener(this, true)
        Control.instance().sendRecordSnapshot(record)
        activeRecords.remove(record)
    }

    fun refreshCell(cellRef: ConditionItemRef) {
        val currentItem = cellRef.item as ConditionCellItem
        // A fresh id makes the item differ from its previous state
        cellRef.item = currentItem.copy(marketDataParam = currentItem.marketDataParam.copy(id = UUID.randomUUID().toString()))
        // Each listener, such as ConditionCellUpdater, receives the restamped ref and may replace
        // its item again.
        listeners?.forEach { it.onCellChanged(cellRef) }
    }
}
