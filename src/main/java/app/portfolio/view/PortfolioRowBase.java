package app.portfolio.view;

import java.util.List;

import app.contract2.ContractDescriptor;
import app.contract2.SecType;
import app.requests.AccountRequest;
import app.tablemodel.ListItem;
import portfolio.PortfolioItem;
import portfolio.Position;

/**
 * Base of the portfolio table rows: a list item standing for one position, or for a leg, cash or
 * group row built from one.
 */
public abstract class PortfolioRowBase extends ListItem {

    public abstract Position getPosition();

    public abstract boolean isLeg();

    public abstract boolean isCash();

    public abstract String getDisplayName();

    public abstract String getSymbol();

    public abstract List getLegs();

    public abstract String getRawName();

    public abstract AccountRequest getStats();

    public abstract SecType getSecType();

    public abstract String getPositionName();

    public abstract String getDescription();

    public abstract ContractDescriptor getQuote();

    /**
     * Placeholder rows (no position, or a position without a contract) take up a slot in the table
     * but are not clickable.
     */
    public static boolean isInvisible(ListItem row) {
        Position position = null;
        if (row instanceof PortfolioRowBase) {
            position = ((PortfolioRowBase) row).getPosition();
        } else if (row instanceof PortfolioItem) {
            position = ((PortfolioItem) row).getPosition();
        }
        return position == null || position.isDummy();
    }
}
