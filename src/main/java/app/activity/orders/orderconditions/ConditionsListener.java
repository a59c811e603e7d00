/*
 * Callback contract for condition list events: item selection, refresh, a change reported by item
 * reference, and clear.
 */
package app.activity.orders.orderconditions;

public interface ConditionsListener {
    void onItemSelected(ConditionCellItem item);

    void onRefresh();

    void onItemChanged(ConditionItemRef itemRef);

    void onClear();

}
