/*
 * Clickable cell holder whose getTicketText stores the row's symbol, for Record rows, and the
 * sanitized value. The click action then opens the exchanges dialog in the current activity with
 * those stored values. A click therefore uses whatever the most recent getTicketText call stored.
 */
package app.shared.ui.table;

import android.view.View;

import app.config.AppServices;
import app.bratalia.BboExchangesDialog;
import control.OrderTicket;
import control.Record;
import text.CoreUtils;

public abstract class NbboTextColumn extends

        ColumnViewHolder {

    public String text;
    public String symbol;
    public NbboTextColumn(View currentView, int actionId, int pos) {
        super(currentView, actionId, pos);
    }


    @Override
    public String getTicketText(OrderTicket items) {
        if (items instanceof Record) {
            // Rows that are not Records keep the symbol left by the previous row.
            this.symbol = ((Record) items).getSymbol();
        }
        this.text = CoreUtils.sanitize(formatValue(items));
        return  text;
    }


    /**
     * Supplies the raw value, which getTicketText sanitizes before storing it.
     */
    public abstract String formatValue(OrderTicket item2);




    @Override
    public boolean hasClickAction() {
       return true;
    }

    @Override
    public Runnable getClickAction() {
        // The runnable reads symbol and text when it runs, not when it is created.
        return new Runnable() {
            @Override
            public void run() {
                BboExchangesDialog.showBBoExchanges(AppServices.getCurrentActivity(), symbol, text);

            }
        };
    }
}
