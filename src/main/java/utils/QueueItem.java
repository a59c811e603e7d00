/*
 * A queue entry whose start and finish run their hooks only when tryAddFlags accepts bit 1 or bit
 * 2; finish then removes the item from its queue, which starts the next head.
 */
package utils;

import text.FlagSet;

public abstract class QueueItem extends FlagSet {
    public StatefulItemQueue queue;

    public QueueItem() {
    }

    public void setQueue(StatefulItemQueue queue) {
        this.queue = queue;
    }

    public abstract void onStart();

    public void start() {
        if (this.tryAddFlags(1L)) {
            this.onStart();
        }

    }

    public abstract void onFinish();

    public void finish() {
        if (this.tryAddFlags(2L)) {
            this.onFinish();
            if (this.queue != null) {
                this.queue.remove(this);
            }
        }
    }
}
