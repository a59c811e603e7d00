/*
 * Orders section for the contract details screen: it shows the host subscription's orders table
 * model in a list, with a counter in the header. The constructor registers refreshTask as a
 * pending action on that model, and clearListeners removes it. Each run shows or hides the section
 * by order count, updates the counter and passes the adapter's rows to the activity's order bottom
 * sheet. The adapter and list exist only when the host activity is a ContractDetailsActivity2.
 * Tapping a cancellable order opens the bottom sheet for that row.
 */
package app.activity.contractdetails2;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import orders.OrderRecord2;

import app.bratalia.OrdersTable;

import app.orders.ui.OrderRow;
import app.orders.ui.RefreshableList;

import app.tablemodel.ListItem;

import app.shared.ui.table.RecordTableModel;

import app.shared.persistent.CdSectionWrapperId;

import app.shared.activity.orders.OrderUtils;

import sab.gt.shared.orders.OrderStatus;

import app.shared.util.BaseUIUtil;

import app.contract2.ContractDescription2;

import sab.gt.app.R;

public class OrdersSectionWrapper extends BaseCdSectionWrapper {
    public OrdersTable adapter;
    public ListView ordersList;
    public TextView counter;

    /**
     * Runs as one of the table's pending actions; while the table is empty the counter is left
     * unchanged.
     */
    public final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            boolean autoHide = hasOrders();
            setRootVisible(autoHide); // hide table when count is 0
            if (autoHide) { // update counter when visible
                updateCounter();
            }
            Activity activity = getHost().activity();
            if (activity instanceof ContractDetailsActivity2 && adapter != null) {
                ((ContractDetailsActivity2) activity).updateOrderBottomSheetIfNeeded(getAdapter(OrdersSectionWrapper.this).getRows());
            }
        }
    };

    public OrdersSectionWrapper(ViewGroup parent, ContractDetailsHost host, ContractDescription2 description) {
        super(CdSectionWrapperId.ORDERS.getSectionId(), parent, host, description, R.layout.contract_details_2_orders_section, CdSectionWrapperId.ORDERS.getCaptionResId());
        // Paired with removePendingAction in clearListeners.
        getTable().addPendingAction(refreshTask);
    }

    public static OrdersTable getAdapter(OrdersSectionWrapper wrapper) {
        return wrapper.adapter;
    }

    @Override
    public void onRefresh() {
        if (getHost().activity() instanceof ContractDetailsActivity2) {
            RecordTableModel table = getTable();
            // Puts the adapter back as the table listener when another listener has replaced it,
            // and does so only on a ContractDetailsActivity2 host.
            if (table.getListener() != adapter) {
                table.setListener(adapter);
            }
        }
    }

    @Override
    public void bindContent(Object optional) {
    }

    public boolean hasOrders() {
        return getTable().getItems().size() > 0;
    }

    public final RefreshableList getTable() {
        return getHost().getSubscription().getJaltaVioModel();
    }

    /**
     * Resizes the list to fit its rows, then writes "cancellable / total". For example, five items
     * of which three are order rows, two of them allowing cancellation, give "2 / 5". Either view
     * may still be null, so each step is guarded.
     */
    public void updateCounter() {
        if (ordersList != null) BaseUIUtil.updateListHeight(adapter, ordersList, true);
        if (counter != null) {
            List<ListItem> items = getTable().getItems();
            int total = items.size();
            // counts the orders that can still be cancelled
            int matched = 0;
            for (ListItem item : items) {
                // Rows that are not order rows count toward the total but never toward the
                // cancellable count.
                if (item instanceof OrderRow) {
                    matched += OrderStatus.cancellationAllowed(((OrderRow) item).getOrder().getStatusFilter()) ? 1 : 0;
                }
            }
            counter.setText(matched + " / " + total);
        }
    }

    @Override
    public View setTitle(String title) {
        // Inflates the counter header into the title's extra container; counter stays null until
        // this runs.
        View header = super.setTitle(title);
        ViewGroup container = header.findViewById(R.id.sectionTitleExtraContainer);
        LayoutInflater.from(header.getContext()).inflate(R.layout.contract_details_orders_section_header, container);
        counter = container.findViewById(R.id.counter);
        return header;
    }

    @Override
    public void onContentInflated() {
        super.onContentInflated();
        Activity origin = getHost().activity();
        // Under any other activity type, adapter and ordersList stay null, so the refresh task
        // skips the bottom-sheet update.
        if (origin instanceof ContractDetailsActivity2) {
            RefreshableList table = getTable();
            adapter = new OrdersTable(origin, table, (ContractDetailsActivity2) origin);
            table.setListener(adapter);

            View container = getContainer();
            ordersList = container.findViewById(R.id.orders_list);
            ordersList.setAdapter(adapter);
            ordersList.setOnItemClickListener(new OrderItemClickListener());
            adapter.notifyDataSetChanged();
            ((ContractDetailsActivity2) origin).bindTable(ordersList, adapter);
            // Fills the counter once for the initial rows.
            updateCounter();
        }
    }

    /**
     * Every tapped item is cast to OrderRow. A row opens the bottom sheet only when it has an
     * order whose status filter passes OrderUtils.canCancelOrder.
     */
    public class OrderItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            OrderRow row = (OrderRow) getAdapter(OrdersSectionWrapper.this).getItem(position);
            OrderRecord2 record = row.getOrder();
            if (record != null && OrderUtils.canCancelOrder(record.getStatusFilter())) {
                Activity origin = getHost().activity();
                if (origin instanceof ContractDetailsActivity2) {
                    ((ContractDetailsActivity2) origin).showOrderBottomSheet(row);
                }
            }
        }
    }

    @Override
    public void clearListeners() {
        // The task is removed before the base cleanup runs.
        getTable().removePendingAction(refreshTask);
        super.clearListeners();
    }
}
