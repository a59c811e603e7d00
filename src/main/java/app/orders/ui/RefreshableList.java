/*
 * Orders table model that builds its FilteredOrdersLogic at construction and reruns a list of
 * registered actions after every row event or refresh it fires. The logic's filter serves as the
 * list's data source, and its request mask and search text come from getServiceRequestType and
 * getTag.
 */
package app.orders.ui;

import app.contract2.ContractDescriptor;
import app.tablemodel.ListModelBase;
import control.LoginTelemetryBase;
import orders.list.FilteredOrdersLogic;
import orders.list.OrderListBase;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public abstract class RefreshableList extends BaseListState {
    public final List pendingActions = new ArrayList<>();
    public RefreshableList(ContractDescriptor key_, List list) {this(key_, list, OrderListBase.SORT_BY_CUSTOM);}
    public RefreshableList(ContractDescriptor key_, List list, int sortField) {
        // createModel runs here, during construction, so overrides of getStableKey, getSearchText,
        // getRequestTag or getTag that read subclass fields see them unassigned.
        setListener(createModel(key_, list, sortField));
    }

    @Override
    public void fireEvent(int index, int flag) {
        super.fireEvent(index, flag);
        runPendingActions();
        // A full-data change also reports the orders screen to login telemetry.
        if(index == ListModelBase.EVENT_ALL_CHANGED) {
            LoginTelemetryBase.getInstance().setScreen("orders");
        }
    }

    @Override
    public void fireMultiIndexEvent(int[] indices) {
        super.fireMultiIndexEvent(indices);
        runPendingActions();
    }

    @Override
    public void refreshRow(int position) {
        super.refreshRow(position);
        runPendingActions();
    }

    @Override
    public void refreshRows(int[] indices) {
        super.refreshRows(indices);
        runPendingActions();
    }

    @Override
    public void refreshAll() {
        super.refreshAll();
        runPendingActions();
    }

    /**
     * The action runs at once even when an equal action is already registered; it is stored only
     * once, so later events run it a single time.
     */
    public void addPendingAction(Runnable action) {
        if(!pendingActions.contains(action)) {
            pendingActions.add(action);
        }
        action.run();
    }
    public ContractDescriptor getDataSource() {
        return ((FilteredOrdersLogic) getOrdersLogic()).getFilter();
    }
    public void setDataSource(ContractDescriptor spec) {
        ((FilteredOrdersLogic) getOrdersLogic()).setFilter(spec);
    }
    public String getRequestTag() {return "c\u001eo";}
    public final void runPendingActions() {
        // Actions run in registration order over the live list, so an action must not add or
        // remove actions while it runs.
        pendingActions.forEach((Consumer<Runnable>) Runnable::run);
    }

    /** The order mask the list requests (subclasses add their flags to it). */
    public long getServiceRequestType() {return getStableKey();}
    /** The search text the list's request carries. */
    public String getTag() {return getSearchText();}
    /**
     * This instance is passed as both of the first two arguments; the request mask, request tag
     * and search text are read once, when the logic is built.
     */
    public FilteredOrdersLogic createModel(ContractDescriptor dataSource_, List list, int initialSortField) {
        return new FilteredOrdersLogic(this, this, dataSource_, getServiceRequestType(), list, initialSortField, getRequestTag(), getTag(), true, null, null, null);
    }
    public void removePendingAction(Runnable action) {
        this.pendingActions.remove(action);
    }
}
