/*
 * Runs QueueItems one at a time in insertion order: only the item at index 0 is started. add
 * rejects duplicates with a logged error and gives the item a back-reference; remove is called by
 * a finishing item and logs when that item was not the head. Both then call startHead, which
 * starts the head only when its flags are empty and calls start after releasing the lock.
 */
package utils;

public class StatefulItemQueue {
    public final ObjectVector items = new ObjectVector();
    public final Object lock = new Object();

    public StatefulItemQueue() {
    }

    public void add(QueueItem item) {
        synchronized(this.lock) {
            int idx = this.items.indexOf(item);
            if (idx != -1) {
                MessageUtils.logError("Attempt to add duplicate to StatefullItemsQueue !:" + item);
            } else {
                item.setQueue(this);
                this.items.add(item);
            }
        }

        this.startHead();
    }

    public void startHead() {
        QueueItem headItem = null;
        synchronized(this.lock) {
            QueueItem head = this.items.size() > 0 ? (QueueItem)this.items.get(0) : null;
            if (head != null && head.isEmpty()) {
                headItem = head;
            }
        }

        if (headItem != null) {
            headItem.start();
        }

    }

    public void clear() {
        synchronized(this.lock) {
            // Items are dropped without being finished.
            this.items.removeAllElements();
            MessageUtils.logInfo("StatefullItemsQueue cleared!");
        }
    }

    public void remove(QueueItem item) {
        synchronized(this.lock) {
            int idx = this.items.indexOf(item);
            if (idx != 0) {
                MessageUtils.logError("Done StatefullItemsQueue item index!==0. index=" + idx + " " + item);
            }

            this.items.remove(item);
        }

        this.startHead();
    }
}
