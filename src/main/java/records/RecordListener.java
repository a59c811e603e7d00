package records;

import control.Record;

/**
 * A listener of market-data records that takes each update in updateFromRecord (or, as a
 * control.RecordListener, in onRecord / onRecordChange).
 */
public interface RecordListener extends RecordListenable, app.records.RecordListener {

	/** Each record update reaches updateFromRecord unless onRecord is overridden. */
	@Override
	default void onRecord(Record record) {
		updateFromRecord(record);
	}

	/** Called with the record after each update; listeners that only use onRecord need not override it. */
	default void updateFromRecord(Record record) {
	}
}
