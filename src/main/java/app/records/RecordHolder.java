package app.records;

import android.view.View;

import control.PortfolioSource;
import control.Record;
import app.flags.IntFlags;
import portfolio.TagSet;

/** Non-visual component that forwards records to its {@link RecordListener}. */
public class RecordHolder implements PortfolioSource {

    /**
     * Flags reported through getConnection; the constructor stores its own IntFlags built from the
     * argument, while bind stores the client's object directly.
     */
    public IntFlags recordState;
    public TagSet recordSpec;
    public RecordListener listener;
    /** The record last given to setRecord. */
    public Record record;

    /**
     * No listener and empty flags, so onRecord does nothing until a listener is set or bound.
     */
    public RecordHolder() {
        this(null, IntFlags.EMPTY);
    }

    public RecordHolder( RecordListener listener, IntFlags recordState) {
        this(listener, recordState, TagSet.EMPTY);
    }

    public RecordHolder( RecordListener listener, IntFlags recordState, TagSet recordSpec) {
        this.listener = listener;
        this.recordState = new IntFlags( recordState);
        this.recordSpec = recordSpec;
    }

    public void setListener( RecordListener listener) {
        this.listener = listener;
    }

    /**
     * A null client clears the listener but leaves the previous state and spec in place.
     */
    public void bind( RecordBinding client) {
        listener = client;
        if (client != null) {
            recordState = client.getRecordState();
            recordSpec = client.getRecordSpec();
        }
    }

    @Override public TagSet getPortfolio() {
        return recordSpec;
    }

    @Override public IntFlags getConnection() {
        return recordState;
    }

    /**
     * Records arriving with no listener are dropped, not queued.
     */
    @Override public void onRecord(Record record) {
        if (listener != null) {
            listener.updateFromRecord( record);
        }
    }

    /** Same as getConnection. */
    public IntFlags getFlags() {
        return recordState;
    }

    /**
     * A view that shows records (a RecordListener) becomes the listener; any other view, or null,
     * detaches the listener.
     */
    public void setView(View view) {
        listener = view instanceof RecordListener ? (RecordListener) view : null;
    }

    /**
     * Remembers the record and forwards its current values to the listener; subscribing to the
     * record's updates is left to the caller.
     */
    public void setRecord(Record record) {
        this.record = record;
        if (record != null) {
            onRecord(record);
        }
    }

    /** Same as setRecord. */
    public void updateRecord(Record record) {
        setRecord(record);
    }

    /** Forwards the record's current values to the listener. */
    public void notifyRecord(Record record) {
        onRecord(record);
    }
}
