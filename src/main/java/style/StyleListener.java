/*
 * Receives errors and per-row change reports from StyleController.
 */
package style;

public interface StyleListener {
    void onError(String message);

    void onItemsChanged(int[] indexes, boolean reset, boolean hasKey, int selectedIndex, boolean dispatchNeeded);
}
