/*
 * Base activity that lists orders in a table under an orders label and opens the order editor when
 * a row is clicked. initOrdersList creates the OrdersTable once, registers it as the list state's
 * listener and binds it to the list. updateContactOrders then resizes the list and shows the label
 * only when there are rows. Row clicks are resolved through the adapter and handled in
 * onLiveOrderClick.
 */
package trading.activity.orders;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import text.CoreUtils;

import orders.OrderRecord2;

import app.bratalia.OrdersTable;

import app.activity.base.ActivityHost;
import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription;
import app.shared.activity.orders.BaseOrderEditFragment;
import app.shared.activity.orders.ContactOrdersListener;
import app.shared.activity.orders.OrderUtils;
import app.shared.ui.table.TableAdapter;
import app.shared.util.BaseUIUtil;
import sab.gt.ui.table.TableListActivity;

import app.orders.ui.BaseListState;
import app.orders.ui.OrderRow;

import utils.MessageUtils;

import app.compat.AndroidResources;

public abstract class BaseWitchChildOrdersActivity<T extends BaseSubscription, U extends ActivityHost> extends TableListActivity<T, U> implements ContactOrdersListener {

	private OrdersTable m_ordersAdapter;
	private View m_ordersLabel;

	/**
	 * Static accessor that the item-click listener uses to reach the adapter.
	 */
	public static OrdersTable getOrdersAdapter (BaseWitchChildOrdersActivity baseWitchChildOrdersActivity){
		return baseWitchChildOrdersActivity.m_ordersAdapter;
	}

	@Override
	public TableAdapter adapter() {
		return m_ordersAdapter;
	}
	
	public abstract void childNavigation (boolean flag);

	public void onLiveOrderClick(OrderRow orderRow) {

		OrderRecord2 orderRecord = orderRow.orderRecord();

		// check for empty fields
		if (CoreUtils.isEmpty(orderRecord.getInstrumentKey())) {
			// A row with no instrument key is logged and reported with a short toast instead of
			// opening the editor.
			MessageUtils.logError("Click on order without conidExch: " + orderRecord);
			Toast.makeText(BaseWitchChildOrdersActivity.this, AndroidResources.getString(R.string.NOT_ENOUGH_DATA_DISPLAY_ORDER),
					Toast.LENGTH_SHORT).show();
			return;
		}
		// Only orders whose status filter allows cancelling open the editor; a click on any other
		// row does nothing.
		if (OrderUtils.canCancelOrder(orderRecord.getStatusFilter())) {
			openOrderEditActivity(orderRecord, null);
		}
	}


	public void openOrderEditActivity(OrderRecord2 orderRecord, Double fairValue) {
		Intent intent = BaseOrderEditFragment.getStartIntent(this, orderRecord, true, fairValue);
		roRwSwitchLogic().startIntent(intent);
	}

	public boolean hasChildOrders() {
		// False before initOrdersList runs, because the adapter is still null.
		return (m_ordersAdapter != null && m_ordersAdapter.getCount() > 0);
	}

	public void updateOrdersTableHeight() {
		// The list is resized to its rows before the label is toggled.
		BaseUIUtil.adjustListHeight(m_ordersAdapter, getList(), true);
		boolean hide = !hasChildOrders();
		BaseUIUtil.setVisible(m_ordersLabel, !hide);
	}

	public void initOrders() {
		if (m_ordersLabel == null) {
			m_ordersLabel = findViewById(R.id.orders_label);
		}
	}

	public void initOrdersList(BaseListState listState) {
		// The guard means repeat calls keep the first adapter, and any later listState passed in
		// is ignored.
		if (m_ordersAdapter == null) {
			m_ordersAdapter = new OrdersTable(this, listState, this);
			listState.setListener(m_ordersAdapter);
			ListView list = getList();
			list.setAdapter(m_ordersAdapter);
			list.setOnItemClickListener(m_ordersListItemClick);
			m_ordersAdapter.notifyDataSetChanged();
			bindTable();
		}
	}

	private final AdapterView.OnItemClickListener m_ordersListItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView parent, View v, int position, long id) {

			// The clicked position is looked up in the adapter, and that row is passed to the same
			// handler used for live orders.
			OrderRow orderRow = (OrderRow) getOrdersAdapter(BaseWitchChildOrdersActivity.this).getItem(position);
			onLiveOrderClick(orderRow);
		}
	};


	@Override
	public void updateContactOrders() {

		updateOrdersTableHeight();
	}
	public View ordersLabel() {
		return m_ordersLabel;
	}
}
