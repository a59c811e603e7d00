/*
 * Abstract source of the ItemVector that a list model reads its rows from.
 */
package app.tablemodel;

public abstract class ItemListHolder {

    /**
     * create instance
     */
    public ItemListHolder() {
    }

    public abstract ItemVector getItems();
}
