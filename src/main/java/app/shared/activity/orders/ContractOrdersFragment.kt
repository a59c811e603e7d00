/*
 * Base for fragments that show the live orders of one contract in the view whose id comes from
 * listId(), which may be a ListView or a RecyclerView. The list and recyclerView getters resolve
 * that view lazily through initList. initOrdersList builds an OrdersTable once per view, wires it
 * into the list, and binds it. Row clicks go to onLiveOrderClick, which sends a recurring
 * investment request or asks the subclass to open the edit screen. onDestroyViewGuarded drops the
 * cached views and the adapter, so a recreated view starts fresh.
 */
package app.shared.activity.orders

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import app.compat.AndroidResources
import app.orders.ui.BaseListState
import app.orders.ui.OrderRow
import app.orders.ui.RecurringRow
import orders.OrderRecord2
import app.bratalia.OrdersTable
import res.StringIds2
import res.ViewIds
import app.activity.base.SharedBaseFragment
import app.shared.activity.base.BaseSubscription
import app.shared.recurringinvestment.RecurringInvestmentManager
import app.shared.ui.table.BaseFixedColumnTableRowAdapter
import app.shared.ui.table.BaseTableAdapter
import app.shared.ui.table.TableAdapter
import app.shared.ui.table.TableController
import app.shared.util.BaseUIUtil
import text.CoreUtils

/**
 * Abstract fragment with orders information for the selected contract.
 */
abstract class ContractOrdersFragment<T : BaseSubscription> : SharedBaseFragment<T>(), ContactOrdersListener {

    /**
     * Created by initOrdersList and cleared on view destruction; while it is non-null,
     * initOrdersList builds no second adapter.
     */
    private var m_ordersAdapter: OrdersTable? = null
    private var m_recyclerView: RecyclerView? = null
    private var m_list: ListView? = null

    private var m_ordersLabel: View? = null
    private var m_ordersLabelDivider: View? = null

    /*
     * getter for ListView instance from fragment view,
     * null for items that doesn't use ListView
     */
    val list: ListView?
        get() {
            // Both null means initList has not run for this view; if the lookup finds neither
            // type, it repeats on every access.
            if (m_list == null && m_recyclerView == null) {
                initList()
            }
            return m_list
        }

    /*
     * getter for RecyclerView instance from fragment view,
     * null for items that doesn't use RecyclerView
     */
    val recyclerView: RecyclerView?
        get() {
            if (m_list == null && m_recyclerView == null) {
                initList()
            }
            return m_recyclerView
        }

    abstract fun listId(): Int

    abstract override fun updateContactOrders()

    /**
     * Nulls every cached view and the adapter before the base teardown, so a recreated view looks
     * up new views instead of keeping references into the destroyed hierarchy.
     */
    override fun onDestroyViewGuarded() {
        m_list = null
        m_recyclerView = null
        m_ordersLabel = null
        m_ordersLabelDivider = null
        m_ordersAdapter = null
        super.onDestroyViewGuarded()
    }

    open fun removeDivider(): Boolean {
        return true
    }

    open fun initList() {
        val listView = findViewById(listId())
        if (listView != null && listView is ListView) {
            if (removeDivider()) {
                BaseUIUtil.hideDivider(listView)
            }
            m_list = listView
        } else if (listView is RecyclerView) {
            m_recyclerView = listView
        }
    }

    /**
     * Attached only in initOrdersList, after the adapter exists; it maps the list position to an
     * OrderRow through the adapter.
     */
    private val m_ordersListItemClick = AdapterView.OnItemClickListener { _, _, position, _ ->
        val row = m_ordersAdapter!!.getItem(position) as OrderRow
        onLiveOrderClick(row)
    }

    /**
     * Prefers the ListView when both exist; with neither view, nothing is bound or reloaded.
     */
    fun bindTable() {
        m_list?.let {
            bindTable(it, adapter())
        } ?: m_recyclerView?.let {
            bindTable(it, adapter())
        }
    }

    fun unbindTable() {
        unbindTable(adapter())
    }

    fun unbindTable(adapter: TableController?) {
        adapter?.release()
    }

    /**
     * The controller is reloaded even when the view is null, so it must not be null itself.
     */
    fun bindTable(list: ListView?, adapter: TableController?) {
        list?.let {
            it.adapter = adapter as BaseTableAdapter
        }
        adapter!!.reload()
    }

    fun bindTable(list: RecyclerView?, adapter: TableController?) {
        list?.let {
            it.adapter = adapter as BaseFixedColumnTableRowAdapter
        }
        adapter!!.reload()
    }

    fun adapter(): TableAdapter? {
        return m_ordersAdapter
    }

    /*
     * Finds the live orders label views
     */
    fun initOrders() {
        if (m_ordersLabel == null) {
            m_ordersLabel = findViewById(ViewIds.orders_label)
        }
        if (m_ordersLabelDivider == null) {
            m_ordersLabelDivider = findViewById(ViewIds.orders_label_divider)
        }
    }

    /**
     * Runs once per view. The new adapter becomes the listener of ordersModel, so it hears about
     * list changes, and is set on the ListView along with the click handler. list!! requires
     * listId() to name a ListView.
     */
    open fun initOrdersList(ordersModel: BaseListState) {
        if (m_ordersAdapter == null) {
            createOrdersAdapter(ordersModel).also {
                m_ordersAdapter = it
                ordersModel.setListener(it)
            }
            with(list!!) {
                adapter = m_ordersAdapter
                onItemClickListener = m_ordersListItemClick
            }
            m_ordersAdapter!!.notifyDataSetChanged()

            bindTable()
        }
    }

    open fun createOrdersAdapter(ordersModel: BaseListState) = OrdersTable(activity, ordersModel, this)

    abstract fun openOrderEditActivity(order: OrderRecord2, price: Double?)

    /*
     * return true if the orders table has any rows
     */
    fun hasChildOrders() = m_ordersAdapter?.let { it.count > 0 } ?: false

    /**
     * Recurring rows only send a recurring investment request for their investment and account.
     * Other rows need an instrument key; without one, an error is logged and a toast is shown. The
     * edit screen opens, with no preset price, only when OrderUtils.canCancelOrder accepts the
     * order's status filter.
     */
    open fun onLiveOrderClick(row: OrderRow) {
        if (row is RecurringRow) {
            activity?.let {
                RecurringInvestmentManager.sendRecurringInvestmentRequest(it, row.investment.investmentId, row.investment.accountNumber)
            }
            return
        }
        val order = row.order
        val conidexStr = order?.instrumentKey
        if (CoreUtils.isEmpty(conidexStr)) {
            logger().err(".onLiveOrderClick Click on order without conidExch: $order")
            Toast.makeText(activity, AndroidResources.getString(StringIds2.order_details_unavailable), Toast.LENGTH_SHORT).show()
            return
        }
        if (order != null && OrderUtils.canCancelOrder(order.statusFilter)) {
            openOrderEditActivity(order, null)
        }
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        initOrders()
    }

    abstract fun childNavigation(enabled: Boolean)

    /**
     * Resizes the list to its rows, then shows the label and divider only when at least one row
     * exists; with no adapter, hasChildOrders is false.
     */
    fun updateOrdersTableHeight() {
        BaseUIUtil.updateListHeight(m_ordersAdapter, list, false)
        val hasOrders = hasChildOrders()
        BaseUIUtil.setVisibleOrGone(m_ordersLabel, hasOrders)
        BaseUIUtil.setVisibleOrGone(m_ordersLabelDivider, hasOrders)
    }
}
