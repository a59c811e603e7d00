/*
 * Implements the portfolio table model by delegating to a ZalbeVioLogic built in the constructor.
 * The logic is built from the page's type, sort option, snapshot and index settings. Sorting,
 * filtering, symbol selection and type changes pass straight to that logic, and sort state is
 * stored only after data has loaded. Its PortfolioRow wraps a Position. When extended rows are
 * enabled, the row lazily builds one leg row per child position.
 */
package app.activity.portfolio;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import portfolio.Position;
import portfolio.PositionData;

import sab.gt.app.R;
import app.compat.AndroidResources;
import app.partitioned.QuoteRowBuilder;
import app.portfolio.ZalbeVioLogic;
import app.requests.AccountRequest;
import app.shared.persistent.AppConfig;
import app.shared.ui.table.PrecisionProvider;

import zalbevio.PortfolioSortOption;
import zalbevio.ZalbeVioType;

/**
 * Table model used by the portfolio table.
 */
public class PortfolioTableModel extends PortfolioTableModelBase {
    public PortfolioTableModel(PortfolioTable table, ZalbeVioType portfoliosUpdateTag, PortfolioSortOption sortingOption,
            boolean preventFullSnap, boolean setFolderColumns, int summaryIndex, int selectorIndex,
            Integer startOffset, Integer snapshotLimit) {
        super(table);
        // The logic receives this model, so it can only be created after super(table) has
        // completed.
        setLogic(new ZalbeVioLogic(this, portfoliosUpdateTag, sortingOption, preventFullSnap, setFolderColumns,
                summaryIndex, selectorIndex, startOffset, snapshotLimit));
    }

    @Override
    public String getModelName() {
        return "PortfolioTableModel";
    }

    @Override
    public String getEmptyText() {
        // While the portfolio widget is shown, the empty text is blank instead of the no-data
        // message.
        if (PortfolioPages.showPortfolioWidget()) {
            return "";
        }
        return AndroidResources.getString(R.string.NOTHING_TO_DISPLAY_IN_PORTFOLIO);
    }

    @Override
    public app.portfolio.view.PortfolioRow createRowView(Position position) {
        return new PortfolioRow(position);
    }

    @Override
    public boolean applyPortfolioState(PortfolioSortOption sortingOption, boolean flatFormat, boolean globalPnl, boolean isAdditionalContext) {
        // Before the first snapshot arrives the request is dropped and false is returned, so
        // callers can tell nothing was stored or applied.
        if (getLogic().isDataLoaded()) {
            // The same three values are saved to the app configuration and then applied to the
            // logic.
            AppConfig.instance.setPorfolioSorting(sortingOption, flatFormat, globalPnl);
            getLogic().updateFilterSettings(sortingOption, flatFormat, globalPnl, isAdditionalContext);
            return true;
        } else {
            log.warning(".sortingTypeChanged ignored - snapshot not yet received");
            return false;
        }
    }

    /** selects the given symbol in the portfolio logic */
    public void setFilter(String symbol) {
        getLogic().selectSymbol(symbol);
    }

    /** sets the portfolio type */
    public void setPortfolioType(ZalbeVioType portfoliosUpdateTag) {
        getLogic().setPortfolioType(portfoliosUpdateTag);
    }

    /**
     * Passes the receiver id to the logic's applyFilter; no sort option is set here.
     */
    public void setSortOrder(String receiverId) {
        getLogic().applyFilter(receiverId);
    }

    /**
     * Portfolio position row.
     */
    public static class PortfolioRow extends app.portfolio.view.PortfolioRow implements PrecisionProvider {
        /**
         * True only for rows built from PositionData, which getChildRows creates for child
         * positions.
         */
        public final boolean legRow;
        public List childRows;

        public PortfolioRow(Position portfolioItem) {
            super(portfolioItem);
            legRow = false;
            // A fresh top-level row fills its child list at once, with leg rows or an empty list.
            getChildRows();
        }

        public PortfolioRow(PositionData positionData) {
            super(positionData);
            // Leg rows skip building children here, so their childRows stays null until
            // getChildRows is called.
            legRow = true;
        }

        @Override
        public boolean isLegRow() {
            return legRow;
        }

        /** A position row is not the convert-currency header (view type 15 of PortfolioTable). */
        public boolean isConvertCurrencyRow() {
            return false;
        }

        /** A position row is not a header row (view type 18 of PortfolioTable). */
        public boolean isHeaderRow() {
            return false;
        }

        @Override
        public int getPrecision() {
            // Position keeps the precision as text; unknown precision is the largest int, as in the
            // other rows.
            String precision = getPosition().getPrecision();
            // For example "4" gives 4 and a null string gives Integer.MAX_VALUE; a non-numeric
            // string throws NumberFormatException.
            return precision == null ? Integer.MAX_VALUE : Integer.parseInt(precision);
        }

        @Override
        public List getChildRows() {
            // The list is created once and then reused, so callers holding it see later rebuilds
            // in place.
            if (childRows == null) {
                childRows = new ArrayList();
            }
            Position position = getHolder().getPosition();
            // With extended rows off or no position, the list is emptied, so stale leg rows
            // disappear.
            if (!QuoteRowBuilder.isExtendedRowEnabled() || position == null) {
                childRows.clear();
                return childRows;
            }
            // A rebuild happens only when the counts differ. For example, 3 children with 3 cached
            // rows keep the old rows even if the positions changed, while 4 children rebuild all
            // 4.
            if (childRows.size() != position.getChildren().size()) {
                childRows.clear();
                for (Position child : (Collection<Position>) position.getChildren().values()) {
                    // Each child is wrapped in fresh PositionData so the row goes through the
                    // leg-row constructor.
                    PositionData positionData = new PositionData();
                    positionData.setPosition(child);
                    PortfolioRow row = new PortfolioRow(positionData);
                    childRows.add(row);
                }
            }
            return childRows;
        }

        /** Returns account request for the row's position */
        public AccountRequest createAccountRequest() {
            Position position = getPosition();
            // An uninitialized position yields null instead of a request, which callers must
            // handle.
            if (position.isUninitialized()) {
                return null;
            }
            return new AccountRequest(position);
        }

        @Override
        public String toString() {
            return "PortfolioRow[position=" + getHolder() + "]";
        }
    }
}
