/*
 * Fetches a one-shot snapshot of a record by conid. It subscribes a RecordHolder in snapshot mode,
 * and the first update carrying data fills the listener and unsubscribes. A 2000 ms delayed task
 * unsubscribes regardless, so the subscription also ends when no data arrives.
 */
package app.feed;

import android.os.Handler;

import app.contract2.ContractDetailsOpener;
import control.Control;
import control.ControlProvider;
import control.Record;
import app.flags.IntFlags;
import app.records.RecordHolder;
import records.RecordListener;

public class RecordRequester {

    public final IntFlags client;
    public ControlProvider pendingRecord;

    public RecordRequester(IntFlags flags) {
        // The client flags start from ContractDetailsOpener's attribute set, with the caller's
        // flags merged on top.
        this.client = new IntFlags(ContractDetailsOpener.createAttributeSet());
        this.client.merge(flags);
    }

    public final void applyRecord(RecordListener listener, Record record) {
        // Updates without data are ignored, and the subscription stays open until data arrives or
        // the delay ends.
        if (record.getData() != null) {
            listener.updateFromRecord(record);
            record.unsubscribe(this.pendingRecord);
        }
    }

    public void request(String conid, RecordListener snapshotListener) {
        startRequest(Control.getInstance().getRecordByConid(conid), snapshotListener);
    }

    public final void startRequest(final Record record, final RecordListener listener) {
        // A Handler built with no arguments binds to the calling thread's Looper, so startRequest
        // must run on a thread that has one.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                handler.removeCallbacks(this);
                record.unsubscribe(RecordRequester.this.pendingRecord);
            }
        }, 2000);
        this.pendingRecord = new RecordHolder(detachedRecord -> applyRecord(listener, detachedRecord), this.client);
        record.setSnapshot(true);
        record.subscribe(this.pendingRecord);
    }
}
