/*
 * Declares the callbacks a table row host provides: cell and header values, clearing, highlight
 * and loading flags, resubscription, the table and a runnable hook.
 */
package app.partitioned;

import app.shared.ui.table.RecordTableModel;

public interface TableRowCallbacks {
	void setCellValue(String value, int column);

	void setHeaderTitle(String title);

	void refreshSubscription();

	RecordTableModel getTable();

	void runOnUi(Runnable runnable);

	void setHighlighted(boolean highlighted);

	void clearCells();

	void setLoading(boolean loading);
}
