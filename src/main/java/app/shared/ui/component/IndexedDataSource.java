package app.shared.ui.component;

/**
 * Interface for indexed data source access.
 */
public interface IndexedDataSource {
    /**
     * Returns the number of items in the data source.
     *
     * @return the item count
     */
    int getSize();

    /**
     * Returns the item at the specified index.
     *
     * @param index the item index
     * @return the item string
     */
    String getItem(int index);

    /**
     * Notifies the data source that an item was selected.
     *
     * @param index the selected item index
     */
    void setSelection(int index);

    /**
     * Returns the minimum selectable index.
     *
     * @return the minimum index
     */
    int getMinIndex();

    /**
     * Returns the maximum selectable index.
     *
     * @return the maximum index
     */
    int getMaxIndex();

    /** The index of the item the wheel shows in its centre. */
    int getCurrentIndex();

    /**
     * The length of the longest item text, to size the wheel; 0 when not known ahead (a price ladder runs up to
     * Double.MAX_VALUE), and WheelView measures the items around the current one.
     */
    default int getMaxTextLength() {
        return 0;
    }
}
