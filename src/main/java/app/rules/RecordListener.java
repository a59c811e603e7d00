package app.rules;

/**
 * Listener notified when a scanner record is updated.
 */
public interface RecordListener {

    /**
     * Notification about update value.
     */
    void onRecord(ScannerRecord updateValue);

}
