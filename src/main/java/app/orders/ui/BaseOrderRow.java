/*
 * Table model that holds one orders logic in listener3 and forwards lifecycle calls to it: onClose
 * subscribes the logic, and onRefresh runs the inherited refresh before unsubscribing it.
 * setListener must run before either call, since both dereference listener3 without a null check.
 */
package app.orders.ui;

import orders.list.AbstractOrdersLogic;
import orders.list.LogicCallbacks;
import app.shared.ui.table.RecordTableModel;
import app.shared.ui.table.TableAdapter;

public abstract class BaseOrderRow extends RecordTableModel implements LogicCallbacks {
    public AbstractOrdersLogic listener3;
    public BaseOrderRow() {this(null);}
    public BaseOrderRow(TableAdapter listener) {super(listener);}

    @Override
    public void onClose() {
        listener3.subscribe();
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        listener3.unsubscribe();
    }

    public AbstractOrdersLogic getOrdersLogic() {
        return listener3;
    }
    public void setListener(AbstractOrdersLogic listener) {
        this.listener3 = listener;
    }
}
