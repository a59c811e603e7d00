/*
 * A contract details orders table that shows only a short preview of the orders plus "See all"
 * rows. applyFilter rebuilds a row predicate on every call and runs at construction, on
 * notifyChange and on refresh, before the base class handles those. The predicate keeps headers
 * and recurring rows, up to five top-level orders, the children of shown orders, and further
 * top-level orders in the same OCA group as the last one shown. "See all" rows get their own
 * layout, layout id, view type and holder check, and every other row goes to OrdersTable.
 */
package app.activity.contractdetails

import android.app.Activity
import android.view.View
import app.orders.ui.BaseListState
import app.orders.ui.OrderRow
import app.orders.ui.RecurringRow
import app.contractdetails.orders.OrderSeeAllRow
import app.contractdetails.orders.OrdersTradesRowType
import app.bratalia.OrdersTable
import trading.activity.orders.OrderUiHelper
import app.shared.activity.orders.ContactOrdersListener
import app.shared.ui.table.Column
import app.shared.ui.table.ColumnLayout
import app.tablemodel.ListItem
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.function.Predicate

class ContractDetailsOrdersTable(
    activity: Activity?,
    model: BaseListState,
    listener: ContactOrdersListener,
    column: Column,
    index: Int
) : OrdersTable(activity, model, listener, column, index) {

    val tableAdapter: ColumnLayout

    /**
     * The counter, last OCA group and id map are captured by the predicate and carry over from row
     * to row, so the rows that pass depend on the order they are tested in.
     */
    override fun applyFilter(): Boolean {
        var ordersLeftToDisplay = 5
        var lastDisplayedFirstLevelOrderOcaGroupId: String? = null
        val orderIdToDisplayedMap = LinkedHashMap<Long, Boolean>()

        this.setFilter(Predicate<Any?> { row ->
            // Rows that are not orders are kept like headers.
            val it = row as? OrderRow ?: return@Predicate true
            if (it.isHeader()) {
                return@Predicate true
            }

            if (it is RecurringRow) return@Predicate true

            // A child is shown only when its parent was shown, and it also uses up the budget. For
            // example, parent A, two children of A, then B and C fill all five slots, and the next
            // top-level order passes only if it shares C's OCA group.
            if (it.isChild()) {
                if (orderIdToDisplayedMap.containsKey(it.parentId())) {
                    ordersLeftToDisplay--
                    orderIdToDisplayedMap[it.orderId()] = true
                    return@Predicate true
                }
                return@Predicate false
            }

            // Only top-level orders set the last OCA group; a null group there stops the overflow
            // rule below.
            if (ordersLeftToDisplay > 0) {
                ordersLeftToDisplay--
                orderIdToDisplayedMap[it.orderId()] = true

                lastDisplayedFirstLevelOrderOcaGroupId = it.ocaGroup()
                return@Predicate true
            }

            // Once the budget is used up, OCA siblings of the last shown order still pass without
            // lowering the counter. They are also recorded in the map, so their children pass too.
            val lastOca: String? = lastDisplayedFirstLevelOrderOcaGroupId
            if (lastOca != null) {
                if (lastOca == it.ocaGroup()) {
                    orderIdToDisplayedMap[it.orderId()] = true
                    return@Predicate true
                }
            }

            false
        })

        val changed = super.applyFilter()
        // OCO groups are refreshed only over the rows that survived the filter.
        OrderUiHelper.refreshOcoGroups(this.getFilteredRows().filterIsInstance<OrderRow>())
        return changed
    }

    init {
        // applyFilter runs before tableAdapter is assigned, so nothing reached from it may read
        // tableAdapter.
        applyFilter()
        this.tableAdapter = ColumnLayout(listOf( OrdersTradesRowType()))
    }

    /**
     * These overrides cast to OrderRow, so every row in this table must be an OrderRow.
     */
    override fun getRowLayout(e: ListItem): ColumnLayout {
        return this.rowHolderTemplate(e as OrderRow)
    }

    override fun getRowLayoutId(e: ListItem): Int {
        return this.rowLayoutId(e as OrderRow)
    }

    override fun getRowViewType(e: ListItem): Int {
        return this.rowViewType(e as OrderRow)
    }

    override fun isRowTypeChanged(e: ListItem, convertView: View): Boolean {
        return this.hasOtherHolderType(e as OrderRow, convertView)
    }

    override fun notifyChange() {
        applyFilter()
        super.notifyChange()
    }

    override fun refresh() {
        applyFilter()
        super.refresh()
    }

    // Adjusts the template used based on the type of order row
    fun rowHolderTemplate(row: OrderRow?): ColumnLayout {
        if (row is OrderSeeAllRow) {
            return this.tableAdapter
        }

        return super.getRowLayout(row)
    }

    // Adjusts the id of the layout depending on the type of order row
    fun rowLayoutId(row: OrderRow?): Int {
        if (row is OrderSeeAllRow) {
            return OrderSeeAllRow.layoutResId
        }

        return super.getRowLayoutId(row)
    }

    // Adjusts the viewType constant returned by the template based on the type of order row
    fun rowViewType(row: OrderRow?): Int {
        if (row is OrderSeeAllRow) {
            // View type 1 is reserved here for "See all" rows.
            return 1
        }

        return super.getRowViewType(row)
    }

    // True when convertView holds a view holder of the other kind than the row:
    // a "See all..." holder for an order row, or any other holder for a "See all..." row
    fun hasOtherHolderType(row: OrderRow?, convertView: View): Boolean {
        // The view's tag must be a list of holders; an empty list returns false for either kind of
        // row.
        val holder = convertView.tag as ArrayList<*>
        if (row !is OrderSeeAllRow) {
            for (viewHolder in holder) if (viewHolder is OrdersTradesRowType.SeeAllViewHolder) {
                return true
            }
        } else {
            for (viewHolder in holder) if (viewHolder !is OrdersTradesRowType.SeeAllViewHolder) {
                return true
            }
        }

        return false
    }

    companion object {
    }
}
