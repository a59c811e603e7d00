/*
 * Builds the rows of a trades list from a TradesDataModel and decides how each row is laid out and
 * ordered. reloadTrades rebuilds the shared items list with one TradeRow per trade, plus either an
 * empty placeholder or at most one notification header. It then has the base class sort, filter
 * and refresh the table before passing the trades to the fragment. Header rows get their own view
 * type, layout and column layout, while other rows use the base class's. The inner TradeRowSorter
 * orders rows by kind, then by the current sortMethod, then newest first.
 */
package app.activity.trades;

import amc.datamodel.trades.TradesDataModel;

import android.content.Context;
import android.widget.ListView;

import app.shared.ui.table.ColumnLayout;

import crypto.ContractClarificationOrigin;

import clarification.ClarificationCache;

import text.CoreUtils;

import rentenex.TradeRecord;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

import app.tablemodel.ListItem;

import sab.gt.app.R;
import app.compat.AndroidResources;
import app.shared.ui.table.ColumnListBase;
import app.shared.ui.table.NotificationColumn;
import app.shared.ui.table.TableListener;
import app.shared.ui.table.BaseLayoutManager;

import trades.TradeSortMethod;

import utils.TimeUtil;
import utils.MessageUtils;
import utils.CollectionUtil;

import app.sorting.SortingModel;

import control.SecurityEventType;

public class TradesAdapter extends ColumnListBase
{
    public final TradesFragment fragment;
    public TradesDataModel dataModel;
    public TradeSortMethod sortMethod;

    public TradesAdapter(TradesFragment listener) {
        this(listener, R.layout.cell_container_with_divider, BaseLayoutManager
                .getTradesNewLayout());
    }

    public TradesAdapter(TradesFragment listener, int cellLayout,
            ColumnLayout layout) {
        super(listener, cellLayout, layout);

        // tradesList is already assigned here, because field initializers run right after the
        // super constructor returns and before this line.
        tradesList.setAdapter(this);

        this.fragment = listener;
        // A single-column layout shared by every header row; getCellFor returns it in place of the
        // base row layout.
        this.notificationCell = new ColumnLayout(ColumnLayout.singletonList(
                new NotificationColumn()));
    }

    public static boolean hasValidSymbol(TradeRecord trade) {
        return CoreUtils.isNotEmpty(trade.getType());
    }

    @Override public SortingModel createBinder(Context context) {
        return new TradeRowSorter(context, this
                , false);
    }

    public void updateTableRows() {
        refreshTable();
    }

    @Override
    public int getRowViewType(ListItem row) {
        return getItemViewTypeFor((TradeRow) row);
    }

    public final ColumnLayout notificationCell;

    public void reloadTrades() {
        // Nothing can be listed until setDataModel has been called; until then the existing rows
        // are left untouched.
        if (dataModel == null) {
            return;
        }

        final List<ListItem> tableRows = items;
        tableRows.clear();
        final List<TradeRecord> currentTradeList =
                dataModel.getTrades();
        // Rows are built from a copy of the model's list, and that same copy is used for the
        // emptiness checks and handed to the fragment.
        List<TradeRecord> trades = new ArrayList<>(
                currentTradeList);
        for (final TradeRecord trade : trades) {
            tableRows.add(new TradeRow(trade));
        }
        if (trades.isEmpty()) {
            // With showEmptyPlaceholder returning false as defined here, an empty model leaves the
            // table with no rows at all.
            if (showEmptyPlaceholder()) {
                tableRows.add(new TradeRow.NoDataRow(getEmptyMessage()));
            }
        }
        else {
            addNotificationIfNeeded(tableRows, trades);
        }
        // The list can take focus only when at least one trade exists.
        tradesList.setFocusable(!trades.isEmpty());
        onRowsChanged();
        updateTableRows();
        this.fragment.dataSetChanged(trades);
    }

    public boolean showEmptyPlaceholder() {
        return false;
    }

    /** Text of the placeholder row shown when the trades of the range are none. */
    public String getEmptyMessage() {
        return AndroidResources.getString(R.string.NO_TRADES_TO_SHOW_FOR_SELECTED_DATE_RANGE);
    }

    /** The refilled rows are sorted and filtered again before the table refreshes. */
    public void onRowsChanged() {
        updateRowsIfNeeded(false, true);
    }

    public void addNotificationIfNeeded(List<ListItem> tableRows,
            List<TradeRecord> trades) {
        final List<TradeRecord> tradesWithType =
                CollectionUtil.filterList(trades, TradesAdapter::hasValidSymbol);
        if (MessageUtils.isNotEmpty(tradesWithType)) {
            String symbol = tradesWithType.get(0).getType();
            if (ClarificationCache.getInstance().canRequest(symbol,
                    ContractClarificationOrigin.POSITION_LIST)) {
                tableRows.add(new TradeRow.GroupHeaderRow(symbol
                        , (refreshParents) -> {
                    refreshOnChange(refreshParents);
                }));
            }
        }
    }

    public final void refreshOnChange(boolean refreshParents) {
        // With true, every row is rebuilt from the data model before the view is notified; with
        // false, the existing rows are only redrawn.
        if (refreshParents) {
            reloadTrades();
        }
        this.notifyDataSetChanged();
    }

    public void setDataModel(TradesDataModel model) {
        this.dataModel = model;
    }

    @Override
    public ColumnLayout getRowLayout(ListItem row) {
        return getCellFor((TradeRow) row);
    }

    @Override
    public int getViewTypeCount() {
        // Must match getItemViewTypeFor, which returns 0 for trade rows and 1 for header rows.
        return 2;
    }

    @Override
    public int getRowLayoutId(ListItem rowModel) {
        return getLayoutIdFor((TradeRow) rowModel);
    }

    public int getLayoutIdFor(TradeRow rowModel) {
        return rowModel instanceof TradeRow.GroupHeaderRow
                ? R.layout.crypto_inline_notification_row_wrapper
                : super.getRowLayoutId(rowModel);
    }

    public int getItemViewTypeFor(TradeRow rowModel) {
        return rowModel instanceof TradeRow.GroupHeaderRow ? 1 : 0;
    }

    public ColumnLayout getCellFor(TradeRow rowModel) {
        return rowModel instanceof TradeRow.GroupHeaderRow
                ? notificationCell
                : super.getRowLayout(rowModel);
    }

    @Override
    public boolean isEnabled(final int position) {
        // Assumes every item is a TradeRow; each row reports its own disabled state.
        return !((TradeRow) getItem(position)).isDisabled();
    }

    public boolean setSortMethod(TradeSortMethod method) {
        // Returns true only when the method actually changes; setting the same value again causes
        // no refresh.
        boolean modified = false;
        if (sortMethod != method) {
            sortMethod = method;
            refreshTable();
            modified = true;
        }
        return modified;
    }

    public class TradeRowSorter extends SortingModel {
        public final Calendar c = Calendar.getInstance();

        public TradeRowSorter(Context context, TableListener listener,
                boolean showThousands) {
            super(context, listener, showThousands);
        }

        @Override
        public List sort(List rows) {
            try {
                Comparator<TradeRow> comparator = null;
                // While sortMethod is still null, this switch throws and the catch falls back to
                // the base sort. Any method not listed here sorts by date.
                switch (sortMethod) {
                    case BUYS_AND_SELLS:
                        comparator = sortByDirection(true);
                        break;
                    case SELLS_AND_BUYS:
                        comparator = sortByDirection(false);
                        break;
                    case ALPHABETICAL_SYMBOL:
                        comparator = sortBySymbol(true);
                        break;
                    case ALPHABETICAL_SYMBOL_REVERSED:
                        comparator = sortBySymbol(false);
                        break;
                    default:
                        comparator = sortByDate();
                        break;
                }

                // Row kind is compared first, so the chosen order applies only within a kind. Date
                // and then hash code break any remaining ties.
                rows.sort(sortByType().thenComparing(comparator)
                        .thenComparing(sortByDate())
                        .thenComparingInt(Object::hashCode));
            } catch (Exception e) {
                MessageUtils.logException(e);
                rows = super.sort(rows);
            }
            return rows;
        }

        public Comparator<TradeRow> sortBySymbol(boolean ascending) {
            return (left, right) -> {
                return compareBySymbol(ascending, left, right);
            };
        }

        public static int compareBySymbol(boolean ascending, TradeRow left
                , TradeRow right) {
            // Descending order is obtained by swapping the operands rather than negating the
            // result. If either title is null, the pair counts as equal.
            TradeRow l = ascending ? left : right;
            TradeRow r = ascending ? right : left;
            String symbol1 = l.getTitle();
            String symbol2 = r.getTitle();
            return symbol1 == null || symbol2 == null ? 0
                    : symbol1.compareTo(symbol2);
        }

        public Comparator<TradeRow> sortByDirection(boolean buysFirst) {
            return (left, right) -> compareSortKeys(buysFirst, left, right);
        }

        public Comparator<TradeRow> sortByDate() {
            return (left, right) -> compareDates(left, right);
        }

        public Comparator<TradeRow> sortByType() {
            return (left, right) -> compareByType(left, right);
        }

        public static int compareByType(TradeRow left, TradeRow right) {
            int result = 0;
            // Two BaseTradeRow instances compare by getSortOrder. A BaseTradeRow sorts after any
            // row that is not one, and two non-BaseTradeRow rows count as equal here.
            if (left instanceof TradeRow.BaseTradeRow
                    && right instanceof TradeRow.BaseTradeRow) {
                result = Integer.compare(((TradeRow.BaseTradeRow) left).getSortOrder()
                        , ((TradeRow.BaseTradeRow) right).getSortOrder());
            } else if (left instanceof TradeRow.BaseTradeRow) {
                result = 1;
            } else if (right instanceof TradeRow.BaseTradeRow) {
                result = -1;
            }
            return result;
        }

        public int compareSortKeys(boolean buysFirst, TradeRow left
                , TradeRow right) {
            int k1 = sortKey(left, buysFirst);
            int k2 = sortKey(right, buysFirst);
            return Integer.compare(k1, k2);
        }

        public int compareDates(TradeRow left, TradeRow right) {
            long mf1 = dateMillis(left);
            long mf2 = dateMillis(right);
            // The operands are reversed so later times sort first; for example, 2000 ms comes
            // before 1000 ms.
            return Long.compare(mf2, mf1);
        }

        public int sortKey(TradeRow left, boolean buysFirst) {
            // The trade's time-in-force code is read as its event type.
            SecurityEventType type = SecurityEventType.fromCode(
                    left.getTrade().getTimeInForce());
            int k1 = 2;
            if (type == SecurityEventType.BUY) {
                // BUY and SELL take keys 1 and 2 in the requested order. Every other type gets its
                // priority plus 2; for example, priority 0 gives 2 and priority 5 gives 7.
                k1 = buysFirst ? 1 : 2;
            } else if (type == SecurityEventType.SELL) {
                k1 = buysFirst ? 2 : 1;
            } else {
                int priority = type.getPriority();
                // Priorities of 2147483645 and above map to 2147483647, since 2147483645 plus 2 is
                // already the int maximum and anything larger would overflow to a negative key.
                return priority >= 2147483645 ? 2147483647 : priority + 2;
            }
            return k1;
        }

        public long dateMillis(TradeRow left) {
            // The time comes from the trade's commission value, converted through the sorter's
            // single Calendar c.
            return TimeUtil
                    .toLocalCalendar(left.getTrade().getCommission(), c)
                    .getTimeInMillis();
        }
    }

    public final ListView tradesList = (ListView) findCellView(R.id.trades_list);
}
