package app.portfolio.view;

import portfolio.Position;

import app.shared.ui.table.RecordTableModel;

/**
 * What ZalbeVioLogic drives: the table model with its rows, the row factory, the UI thread, the
 * selection cells and the expanded (viewport synced) state.
 */
public interface PortfolioViewController extends PortfolioView {
    RecordTableModel getTableModel();

    /** The table model the rows live in (same as getTableModel). */
    default RecordTableModel getTable() {
        return getTableModel();
    }

    PortfolioRow createRowView(Position position);

    void runOnUi(Runnable runnable);

    void setExpanded(boolean expanded);

    void clearCells();

    void setCellValue(String text, int position);

    /** Asks the subscription for fresh data. */
    void refreshSubscription();
}
