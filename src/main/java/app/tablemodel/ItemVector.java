/*
 * ObjectVector of list rows. The no-argument constructor starts at capacity 0, and getItem casts,
 * so a non-ListItem element throws ClassCastException.
 */
package app.tablemodel;

import utils.ObjectVector;

public class ItemVector extends ObjectVector {
    public ItemVector(int capacity) {
        super(capacity);
    }

    /**
     * create instance
     */
    public ItemVector() {
        this(0);
    }

    public ListItem getItem(int indexTo) {
        return (ListItem) elementAt(indexTo);
    }
}
