/*
 * Defines a single scanner column with no header. Its cells are ScannerRowHolder instances that
 * all share the column's text provider.
 */
package app.scanner2;

import android.view.View;

import app.shared.ui.table.CellHolder;
import app.shared.ui.table.CellValueSource;
import app.shared.ui.table.Column;
import res.ViewIds;

public class ScannerTableRow extends Column {

    public final CellValueSource textProvider;

    public ScannerTableRow(String label, CellValueSource textProvider) {
        super(90, 3, ViewIds.scannerColumn, new String[]{label});
        this.textProvider = textProvider;
    }

    @Override
    public int getHeaderId() {
        return -1;
    }

    @Override
    public CellHolder createCell(View view) {
        // The 90 passed here becomes the holder's percentWidth.
        return new ScannerRowHolder(view, this.textProvider, 90);
    }
}
