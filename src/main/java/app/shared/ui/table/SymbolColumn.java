package app.shared.ui.table;

import android.view.Gravity;

import app.compat.AndroidResources;
import control.OrderTicket;
import res.ViewIds;
import sab.gt.app.R;

/**
 * The symbol column of a scanner quote row: the record's symbol in the row's symbol view, shrunk
 * to fit its share of the row.
 */
public class SymbolColumn extends TextSizeColumn {

    public static final int WIDTH_PERCENT = 35;

    public SymbolColumn() {
        super("q.sym", ViewIds.symbol, WIDTH_PERCENT, Gravity.START, AndroidResources.getString(R.string.SYMBOL));
    }

    /** The symbol comes with the contract; no market data field is needed for it. */
    @Override
    public Integer[] getWidths() {
        return new Integer[0];
    }

    @Override
    public String formatValue(OrderTicket rec) {
        return rec.getSymbol();
    }
}
