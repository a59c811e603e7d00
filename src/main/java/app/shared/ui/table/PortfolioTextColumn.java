/*
 * Portfolio counterpart of NbboTextColumn. textFor stores the position's symbol and sanitized
 * text, and the click action opens the exchanges dialog with whatever was stored last.
 */
package app.shared.ui.table;

import android.view.View;

import app.config.AppServices;
import app.portfolio.columns.TextColumn;
import app.bratalia.BboExchangesDialog;
import portfolio.Position;
import text.CoreUtils;

public abstract class PortfolioTextColumn extends

        TextColumn.CellHolder {
    public String symbol;
    public String text;

    public PortfolioTextColumn(View currentView, int actionId, int pos) {
        super(currentView, actionId, pos);
    }




    @Override
    public boolean hasClickAction() {
       return true;
    }

    @Override
    public Runnable getClickAction() {
        // The runnable reads symbol and text when it runs, so the click reflects the latest
        // textFor call.
        return new Runnable() {
            @Override
            public void run() {
                BboExchangesDialog.showBBoExchanges(AppServices.getCurrentActivity(), symbol, text);

            }
        };
    }


    @Override
    public String textFor(Position items) {
        // Stored here for the click action, before the sanitized text is returned.
        symbol = items.getSymbol();
        text = CoreUtils.sanitize(formatValue(items));
        return text;
    }


    /**
     * Returns the raw value; textFor sanitizes it before storing it.
     */
    public abstract String formatValue(Position item2);
}
