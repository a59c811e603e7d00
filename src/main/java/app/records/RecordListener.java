package app.records;

import control.Record;

/** Callback interface for receiving a record update. */
public interface RecordListener {
    /** Notifies the listener about a record update. */
    void updateFromRecord(final Record record);
}
