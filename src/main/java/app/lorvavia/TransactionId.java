/*
 * One-shot start flag for a transaction id, set atomically so concurrent callers agree on which
 * call started it.
 */
package app.lorvavia;

import common.AppSettings;

import java.util.concurrent.atomic.AtomicBoolean;

public class TransactionId {
    public String id;
    public final AtomicBoolean started = new AtomicBoolean();

    public TransactionId(String id) {
        this.id = id;
    }
    public String getId() { return id; }

    // atomic start; returns true if the transaction had already been started
    public boolean startTransaction() {
        // The first call sees false, logs the start and returns false; any later call sees true,
        // logs an error with a stack trace and returns true.
        boolean alreadyStarted = started.getAndSet(true);
        if(alreadyStarted) {
            AppSettings.config().err(
                    "IBK:duplicate call of transaction start for id:" + id, new Exception());
        } else {
            AppSettings.config().log("IBK:starting transaction:" + id, true);
        }
        return alreadyStarted;
    }
    public boolean isStarted() { return started.get(); }
    @Override
    public String toString() { return "TRID " + id + " st:" + isStarted(); }
}
