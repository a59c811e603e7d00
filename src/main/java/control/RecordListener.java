/*
 * Record callback; by default a change only forwards the new record to onRecord.
 */
package control;

public interface RecordListener {

    public default void onRecord(Record r) {
    }


    public default void onRecordChange(Record newRecord, MarketDataChanges changes) {
        onRecord(newRecord);

    }
}
