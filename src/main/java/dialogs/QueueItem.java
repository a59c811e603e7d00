/*
 * Holds one queued dialog. Priority, sequence number, tag and name are fixed at construction, and
 * the listener can change later. Builder is a concrete subclass whose fluent setters fill in
 * title, subtitle and action and return the same instance so calls chain. Message, button texts
 * and cancelAction have getters but no setters.
 */
package dialogs;

import text.Logger;

public abstract class QueueItem {

    public final int priority;
    public final String name;
    /**
     * DialogsQueue's comparator reads only this value, so it alone decides queue order and whether
     * two items count as duplicates.
     */
    public final int sequenceNumber;
    public final String tag;

    public Logger listener;


    public QueueItem(int priority, int sequenceNumber, String tag, String name) {
        this.priority = priority;
        this.sequenceNumber = sequenceNumber;
        this.tag = tag;
        this.name = name;
    }

    public int getPriority() {
        return priority;
    }

    public Logger getListener() {
        return listener;
    }

    /**
     * Returns this so calls can chain, but the result is typed QueueItem, so on a Builder further
     * Builder setters need a cast after this call.
     */
    public QueueItem setListener(Logger listener) {
        this.listener = listener;
        return this;
    }

    public String getName() {
        return name;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public String getTag() {
        return tag;
    }


    /**
     * Nothing is built from this class: the Builder instance is itself a QueueItem and can be
     * enqueued directly.
     */
    public static class Builder extends QueueItem {

        public String title;
        public String subtitle;
        public Runnable action;
        public Runnable cancelAction;
        /** The dialog's message and its button texts (public fields, as cancelAction). */
        public String message;
        public String positiveText;
        public String negativeText;

        public Builder(int priority, int sequenceNumber, String tag, String name) {
            super(priority, sequenceNumber, tag, name);
        }


        public Runnable getCancelAction() {
            return cancelAction;
        }

        public String getSubtitle() {
            return subtitle;
        }

        /**
         * Each Builder setter returns the same Builder, e.g. new Builder(p, 5, tag,
         * name).setTitle(t).setAction(r) yields one item numbered 5.
         */
        public Builder setSubtitle(String subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        public Builder setAction(Runnable action) {
            this.action = action;
            return this;
        }

        public Runnable getAction() {
            return action;
        }

        public String getTitle() {
            return title;
        }

        public String getMessage() {
            return message;
        }

        public String getPositiveText() {
            return positiveText;
        }

        public String getNegativeText() {
            return negativeText;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }
    }
}
