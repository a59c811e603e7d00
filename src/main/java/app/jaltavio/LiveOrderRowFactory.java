package app.jaltavio;

import android.view.View;

import app.orders.ui.GapCell;
import app.shared.ui.table.Column;
import app.shared.ui.table.ColumnBase;

/**
 * Leading cell of a live order row: indents child orders by their nesting depth (GapCell).
 */
public class LiveOrderRowFactory extends Column {

    public LiveOrderRowFactory() {
        // A single column with one empty header title.
        super(100, 3, -1, new String[]{""});
    }

    @Override
    public ColumnBase createCell(View view) {
        return new GapCell(view);
    }
}
