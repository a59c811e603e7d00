/*
 * Bridges the portfolio table model to its ZalbeVioLogic and to the table that listens to it.
 * Lifecycle hooks, listener removal, row refreshes, snapshot reloads and release all forward to
 * the logic. setExpanded goes to the listening table as a viewport sync.
 */
package app.activity.portfolio;

import app.activity.base.BaseActivity;
import app.portfolio.ZalbeVioLogic;
import app.portfolio.view.PortfolioViewController;
import app.shared.ui.table.RecordTableModel;
import app.shared.ui.table.TableController;

/**
 * Model base that forwards subscription, reset and viewport calls to its ZalbeVioLogic; logic
 * must be set before these calls.
 */
public abstract class PortfolioTableModelBase extends QueuedPortfolioActivity implements PortfolioViewController {
    /**
     * Public and assigned through setLogic; each forwarding method below dereferences it directly.
     */
    public ZalbeVioLogic logic;

    public PortfolioTableModelBase(PortfolioTableAdapter adapter) {
        super(adapter);
    }

    public void onDataUpdated() {
        BaseActivity.notifyOnData();
    }

    /** The base's subscribe hook (onClose subscribes, onRefresh unsubscribes, as in the other table models). */
    @Override
    public void onClose() {
        logic.subscribeData();
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        logic.unsubscribe();
    }

    @Override
    public void setListener(TableController listener) {
        super.setListener(listener);
        // Removing the listener resets the logic, after the base has stored null.
        if (listener == null) {
            logic.onReset();
        }
    }

    @Override
    public RecordTableModel getTableModel() {
        return this;
    }

    @Override
    public void setExpanded(boolean isExpanded) {
        // The listener is cast to PortfolioTableBase; with no listener the expand change is
        // ignored.
        PortfolioTableBase table = (PortfolioTableBase) getListener();
        if (table != null) {
            table.requestViewportSync(isExpanded);
        }
    }

    public ZalbeVioLogic getLogic() {
        return logic;
    }

    public void setLogic(ZalbeVioLogic logic) {
        this.logic = logic;
    }

    public void refreshRow(int rowPosition, boolean isExtended) {
        logic.setViewportPosition(rowPosition, isExtended);
    }

    public void enableSnapshot() {
        getLogic().reload(true);
    }

    public void releaseLogic() {
        getLogic().release();
    }
}
