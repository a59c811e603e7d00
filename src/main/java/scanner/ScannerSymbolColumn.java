package scanner;

import android.view.Gravity;
import android.view.View;

import app.compat.AndroidResources;
import app.contract4.SymbolColumn;
import app.shared.ui.table.Column;
import app.shared.ui.table.ColumnBase;
import sab.gt.app.R;

/**
 * Symbol of the scanner row, drawn by the symbol cell of the search tables.
 */
public class ScannerSymbolColumn extends Column {

    public ScannerSymbolColumn(String id, int weight) {
        super(id, weight, Gravity.START, R.id.COLUMN_0, AndroidResources.getString(R.string.SYMBOL));
    }

    @Override
    public ColumnBase createCell(View view) {
        return new SymbolColumn.SymbolCell(view);
    }
}
