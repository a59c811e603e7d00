/*
 * Holds pending dialog items in a thread-safe sorted set, shared through the Holder singleton.
 * enqueue adds an item. dequeue removes and returns the item the comparator puts first, or null
 * when the set is empty.
 */
package dialogs;

import java.util.Comparator;
import java.util.concurrent.ConcurrentSkipListSet;

public class DialogsQueue {

    public static String dialogAddedAction = "DialogsQueue.DIALOG_ADDED_ACTION";

    public final Comparator comparator = (Comparator<QueueItem>) (o1, o2) -> compareItems(o1, o2);

    public ConcurrentSkipListSet queue;

    public static DialogsQueue getInstance() {
        return DialogsQueue.Holder.getInstance();
    }

    public DialogsQueue() {
        queue = new ConcurrentSkipListSet(comparator);
    }

    /**
     * Orders only by sequence number, highest first: with items numbered 3 and 7, 7 is dequeued
     * first. Equal numbers compare equal, so the set keeps the first item and enqueue returns
     * false for the second.
     */
    public static int compareItems( QueueItem o1, QueueItem o2) {
        return Integer.compare(o2.getSequenceNumber(), o1.getSequenceNumber());
    }

    public boolean enqueue(QueueItem qi) {
        return queue.add(qi);
    }

    public QueueItem dequeue() {
        return (QueueItem) queue.pollFirst();
    }


    public static abstract class Holder {

        public static final DialogsQueue INSTANCE = new DialogsQueue();

        public static DialogsQueue getInstance() {
            return INSTANCE;
        }
    }
}
