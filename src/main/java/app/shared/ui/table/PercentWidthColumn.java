package app.shared.ui.table;

import android.view.Gravity;

import app.compat.AndroidResources;
import control.OrderTicket;
import res.ViewIds;
import sab.gt.app.R;

/**
 * The contract column of a quote row whose width is a fixed share (percent) of the row: the record's symbol in the
 * row's symbol view, shrunk to fit that share (the watchlist's contract column, the scanner's symbol column).
 */
public class PercentWidthColumn extends TextSizeColumn {

    public PercentWidthColumn(String id, int widthPercent) {
        super(id, ViewIds.symbol, widthPercent, Gravity.START, AndroidResources.getString(R.string.SYMBOL));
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
