/*
 * Table row for one related position, backed by a record looked up from its id with suffix "0".
 * Construction subscribes a provider that asks only for the default market data field. saveRecord
 * subscribes the row itself with the column flags set by updateColumns, and detachRecord removes
 * the row and, when asked, the default provider as well. Every record change is passed to the
 * owning model for a redraw.
 */
package app.activity.contractdetails2;

import control.Control;
import control.ControlProvider;
import control.MarketDataChanges;
import control.Record;

import java.util.List;

import app.tablemodel.BaseListItem;
import app.tablemodel.RecordProvider;

import app.flags.IntFlags;
import app.flags.MarketDataField;

import app.contract2.ContractDescriptor;
import app.contract2.ContractDescription2;

import text.CoreUtils;

/**
 * Row holder that relays updates to parent table.
 */
public class RelatedPositionsTableRow extends BaseListItem implements ControlProvider, RecordProvider {
    public static final String SEPARATOR = Character.toString('@');

    public final RelatedPositionsTableModel owner;
    public final Record record;
    public final IntFlags columns = new IntFlags();
    /**
     * Keeps the record subscribed for the default field alone while the row's own column
     * subscription is off.
     */
    public final ControlProvider columnProvider = new ControlProvider() {
        @Override
        public IntFlags getConnection() {
            return new IntFlags(MarketDataField.DEFAULT_FIELD);
        }
    };

    public RelatedPositionsTableRow(RelatedPositionsTableModel owner, String recordId) {
        this.owner = owner;
        record = Control.getInstance().getRecordWithSuffix(new ContractDescriptor(recordId), "0");
        record.subscribeListener(columnProvider, true);
    }

    @Override
    public void onRecordChange(Record change, MarketDataChanges changeMap) {
        owner.onRowChanged(this);
    }

    /**
     * Replaces the requested fields; the model calls this before saveRecord.
     */
    public void updateColumns(List fields) {
        columns.clear();
        columns.addAll(fields);
    }

    @Override
    public Record getControlRecord() {
        return record;
    }

    @Override
    public Record record() {
        return record;
    }

    /**
     * Returns the record only when subscribeListener reports true, otherwise null, so the model
     * leaves it out of the batch.
     */
    public Record saveRecord() {
        if (record.subscribeListener(this, true)) {
            return record;
        }
        return null;
    }

    public Record detachRecord(boolean remove) {
        if (remove) {
            record.unsubscribeListener(columnProvider, true);
        }
        record.unsubscribeListener(this, true);
        return record;
    }

    @Override
    public IntFlags getConnection() {
        return columns;
    }

    @Override
    public String toString() {
        return "RelatedPositionsTableRow[record=" + record + "]";
    }

    /**
     * Falls back to the record id when describeRecord gives null or an empty string.
     */
    public String getDisplayName() {
        String desc = ContractDescription2.describeRecord(record);
        if (!CoreUtils.isNotEmpty(desc)) {
            return record.getRecordId();
        }
        return desc;
    }
}
