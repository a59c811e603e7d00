/*
 * A summary holder that fills the inherited market value and P&L views from a record and a
 * position through bindValue. The plain bind override does nothing.
 */
package app.activity.contractdetails2;

import android.view.View;

import app.activity.contractdetails.PositionSummaryHolder;
import app.client.Client;
import app.contract2.SecType;
import control.Control;
import control.Record;
import portfolio.PortfolioPosition;

public class TextValueSection extends PositionSummaryHolder {

    public TextValueSection(View view) {
        super(view);
    }

    public void bindValue(Record record, PortfolioPosition position, int status) {
        setShownRecord(record);

        // For bonds the description is passed as the market value text; for other types the symbol
        // is.
        String shortname = SecType.isBond(SecType.fromCode(record.getSecType())) ?
                position.getDescription() : position.getSymbol();

        this.bindMarketValue(shortname, record.isMarketValueDelayed());

        // The account id is passed only when fully logged in. The delayed flag is set for delayed
        // records when realtime data is not allowed.
        this.bindPnl(
                Client.getInstance().isFullyLoggedIn() ? position.getAccountId() : "",
                record.isDelayed() && !Control.getInstance().getCacheManager().isRealtimeAllowed(),
                status, record.isPnlFlagged());
    }

    @Override
    public void bind(Record record, int status) {

    }
}
