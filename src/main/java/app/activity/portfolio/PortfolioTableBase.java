/*
 * Adds viewport syncing and typed access to the host and model on top of PortfolioTableAdapter.
 * requestViewportSync posts the work to the UI thread, where it runs only while the table is
 * active.
 */
package app.activity.portfolio;

import app.shared.ui.table.ColumnLayout;
import app.shared.ui.table.RecordTableModel;
import app.shared.ui.table.TableContext;

import zalbevio.ZalbeVioType;

public abstract class PortfolioTableBase extends PortfolioTableAdapter {
    public PortfolioTableBase(TableContext mParent, ZalbeVioType type, RecordTableModel model,
            int maxViewportRows, int precision, int rtDataType, ColumnLayout layout) {
        super(mParent, type, model, maxViewportRows, precision, rtDataType, layout);
    }

    private PortfolioTableContext getTableView() {
        // The host is cast directly; a host of another type fails here with ClassCastException.
        return (PortfolioTableContext) getHost();
    }

    private void syncViewport(boolean needSync) {
        if (isActive()) {
            getTableView().viewportSynch(needSync);
        }
    }

    public void requestViewportSync(boolean needSync) {
        runOnUi(() -> syncViewport(needSync));
    }

    public PortfolioTableModelBase getModel() {
        return (PortfolioTableModelBase) getRoot();
    }
}
