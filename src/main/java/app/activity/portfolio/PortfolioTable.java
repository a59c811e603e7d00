/*
 * Portfolio table adapter that picks its row and header layouts by build type and creates its
 * table model from the saved sort settings. It maps each row kind to a view type. The constructor
 * reuses the host's existing subscription or creates one through the abstract factory. It gives
 * that subscription to both the adapter and the root model, then turns on stable ids and applies
 * the saved sort. A nested RowExpander sends selection, refresh and expansion back to the table
 * and filters the model to the expanded id.
 */
package app.activity.portfolio;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import cymerex.ui.ActivityCellHolder;

import app.compat.AndroidResources;

import control.AllowedFeatures;

import java.util.List;

import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription;
import app.shared.activity.base.SubscriptionCallbacks;
import shared.app.BaseClient;
import app.shared.persistent.AppConfig;
import app.shared.ui.table.BaseLayoutManager;
import app.shared.ui.table.ColumnBase;
import app.shared.ui.table.ColumnLayout;
import app.shared.ui.table.RecordTableModel;
import app.shared.ui.table.RecordViewHolder;
import app.shared.ui.table.RecyclerTableAdapter;
import app.shared.ui.table.RowExpander;
import app.shared.ui.table.TableCell;
import app.shared.util.BaseUIUtil;

import app.sorting.SortingModel;

import app.tablemodel.ListItem;

import zalbevio.PortfolioSortOption;
import zalbevio.ZalbeVioType;

public abstract class PortfolioTable extends PortfolioTableBase {
    /**
     * Set once in the static block below: the impact cash row layout for internal builds and the
     * plain cash row layout otherwise.
     */
    public static final int cashRowLayout;
    /**
     * When true, the model is given one visible row instead of the host's viewport row count.
     */
    public static boolean useSingleRow = false;

    @Override
    public RecordTableModel createController(RecyclerTableAdapter recyclerTableAdapter) {
        PortfolioTableContext portfolioActivity = getPortfolioActivity();
        // The sort key, the ascending flag and the grouped flag are read from AppConfig, so the
        // model starts in the saved sort order.
        PortfolioSortOption sortOption = PortfolioSortOption.fromKey(AppConfig.instance.getPortfolioSort());
        boolean sortAscending = AppConfig.instance.getPorfolioSortingAscending();
        boolean sortGrouped = AppConfig.instance.getPortfolioSortingAbs();
        // The adapter passed in is cast to PortfolioTable, so only this class's instances may call
        // this method.
        return new PortfolioTableModel((PortfolioTable) recyclerTableAdapter, BaseClient.getPortfolioType(), sortOption, sortAscending, sortGrouped, visibleRowCount(portfolioActivity), 0, null, null);
    }

    public abstract String getConvertCurrencyHeader();

    /**
     * Called from this class's constructor, only when the host has no base subscription. Java runs
     * it before the subclass's own field initializers.
     */
    public abstract PortfolioSubscriptionHost createPortfolioSubscription(PortfolioTableModel portfolioTableModel, BaseSubscription.SubscriptionKey subscriptionKey);

    @Override
    public int getIndicatorWidth() {
        // Internal builds use the general gap for both the indicator width and the leading width;
        // other builds keep the base widths.
        return AllowedFeatures.isInternalBuild() ? AndroidResources.getDimensionPixels(R.dimen.general_gap) : super.getIndicatorWidth();
    }

    @Override
    public int getLeadingWidth() {
        return AllowedFeatures.isInternalBuild() ? AndroidResources.getDimensionPixels(R.dimen.general_gap) : super.getLeadingWidth();
    }

    static {
        int i;
        if (AllowedFeatures.isInternalBuild()) {
            i = R.layout.impact_portfolio_cash_row;
        } else {
            i = R.layout.portfolio_cash_row;
        }
        cashRowLayout = i;
    }

    public PortfolioTable(PortfolioTableContext portfolioTableContext, PortfolioTableModel portfolioTableModel) {
        // The row and header layouts follow the build type, and the ZalbeVioType follows the FX
        // portfolio setting.
        super(portfolioTableContext, AppConfig.instance.getFxPortfolio() ? ZalbeVioType.COMMON_FOREX : ZalbeVioType.COMMON, portfolioTableModel, AllowedFeatures.isInternalBuild() ? R.layout.impact_portfolio_row : R.layout.portfolio_position_row, -1, AllowedFeatures.isInternalBuild() ? R.layout.impact_table_header_row : R.layout.portfolio_table_header_row, createDefaultTableSettings());
        PortfolioSubscriptionHost basePortfolioSubscription = portfolioTableContext.getBasePortfolioSubscription();
        if (basePortfolioSubscription == null) {
            basePortfolioSubscription = createPortfolioSubscription(getPortfolioModel(), portfolioTableContext.createSubscriptionKey());
        }
        // The adapter and the root model receive the same subscription before applySavedSort runs.
        setSubscription(basePortfolioSubscription);
        ((PortfolioTableModel) getRoot()).setSubscription(basePortfolioSubscription);
        setHasStableIds(true);
        applySavedSort();
    }

    @Override
    public ColumnLayout getModelForViewType(int i) {
        // View type 14, used for filtered rows, takes the cash row column layout.
        if (i == 14) {
            return BaseLayoutManager.getCashRowLayout(false);
        }
        return super.getModelForViewType(i);
    }

    public static ColumnLayout createDefaultTableSettings() {
        return BaseLayoutManager.getPortfolioLayout();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // For type 14, internal builds inflate the cash row and build it through
        // createRowViewHolder with that column layout; other builds take the plain
        // createViewHolder path.
        if (i == 14) {
            if (AllowedFeatures.isInternalBuild()) {
                return createRowViewHolder(inflateLayout(cashRowLayout, viewGroup), getModelForViewType(i), i);
            }
            return createViewHolder(viewGroup, i, cashRowLayout);
        } else if (i == 15) {
            // Type 15 gets the header row layout with the subclass's convert-currency header and
            // FAQ string. Type 18 uses the same layout with no text and resource 0.
            return createViewHolderWithOptions(viewGroup, i, R.layout.portfolio_header_row, true, getConvertCurrencyHeader(), R.string.CONVERT_CURRENCY_FAQ_HEADER);
        } else {
            if (i != 18) {
                // Every view type other than 14, 15 and 18 goes to the base adapter.
                return super.onCreateViewHolder(viewGroup, i);
            }
            return createViewHolderWithOptions(viewGroup, i, R.layout.portfolio_header_row, true, null, 0);
        }
    }

    @Override
    public RowExpander createExpandLogic() {
        return new RowViewFactory();
    }

    public class RowViewFactory extends RowExpander {
        public RowViewFactory() {
        }

        public void onRowSelected(PortfolioTableModel.PortfolioRow portfolioRow) {
            // Maps the row back to its index in the table's rows; a row that is not found gives -1
            // to onRowClick.
            PortfolioTable.this.onRowClick(PortfolioTable.this.getRows().indexOf(portfolioRow));
        }

        public ColumnBase createCell(View view, PortfolioTableModel.PortfolioRow portfolioRow) {
            return new RecordViewHolder(view);
        }

        @Override
        public void refresh() {
            PortfolioTable.this.notifyChange();
        }

        @Override
        public boolean expandAt(int i, List list) {
            // After the base expansion, the model is filtered to the expanded id, whatever
            // expandAt returned.
            boolean expandAt = super.expandAt(i, list);
            PortfolioTable.this.getPortfolioModel().setFilter(getExpandedId());
            return expandAt;
        }

        @Override
        public SubscriptionCallbacks getSubscription() {
            return PortfolioTable.this.getSubscription().getTableState();
        }

        @Override
        public void onRowUpdated(ListItem listItem) {
            // A row update is handled as a selection and so reaches onRowClick.
            onRowSelected((PortfolioTableModel.PortfolioRow) listItem);
        }

        @Override
        public ColumnBase createExpanderHolder(View view, ListItem listItem) {
            return createCell(view, (PortfolioTableModel.PortfolioRow) listItem);
        }

        @Override
        public ColumnBase createHolder(View view, int i) {
            // Type 4 is the non-internal position row. Its holder also shows the sibling legs
            // label only when the cell's record is a combo. The label is looked up through the
            // parent, so the view must already have a ViewGroup parent.
            if (i == 4) {
                final View legsLabel = ((ViewGroup) view.getParent()).findViewById(R.id.legs_label);
                return new RecordViewHolder(view) {
                    @Override
                    public void updateValue(ListItem listItem) {
                        super.updateValue(listItem);
                        TableCell tableCell = (TableCell) listItem.getCellStyle();
                        BaseUIUtil.setVisibleOrGone(legsLabel, tableCell != null && tableCell.getRecord().isCombo());
                    }
                };
            }
            // Apart from type 4, only type 14 on non-internal builds gets a holder, an
            // ActivityCellHolder; every other case returns null.
            if (i != 14 || AllowedFeatures.isInternalBuild()) {
                return null;
            }
            return new ActivityCellHolder(PortfolioTable.this.activity(), view);
        }
    }

    @Override
    public void release() {
        super.release();
        // The model's logic is released after the base release.
        getPortfolioModel().releaseLogic();
    }

    @Override
    public SortingModel createSortModel(Context context) {
        return new SortingModel(context, this, false);
    }

    @Override
    public int getRowViewType(ListItem listItem) {
        return getRowViewType((PortfolioTableModel.PortfolioRow) listItem);
    }

    /**
     * The checks run in order, so a filtered row is type 14 even if it is also a section or a
     * header. A plain position row is type 3 on internal builds and type 4 on other builds.
     */
    public int getRowViewType(PortfolioTableModel.PortfolioRow portfolioRow) {
        if (portfolioRow.isFiltered()) {
            return 14;
        }
        if (portfolioRow.isConvertCurrencyRow()) {
            return 15;
        }
        if (portfolioRow.isHeaderRow()) {
            return 18;
        }
        if (portfolioRow.isSection()) {
            return 13;
        }
        return AllowedFeatures.isInternalBuild() ? 3 : 4;
    }

    public final PortfolioTableContext getPortfolioActivity() {
        return (PortfolioTableContext) getHost();
    }

    public PortfolioTableModel getPortfolioModel() {
        return (PortfolioTableModel) getRoot();
    }

    public void reloadData() {
        // A reload only turns on snapshot in the model.
        getPortfolioModel().enableSnapshot();
    }

    public static int visibleRowCount(PortfolioTableContext portfolioTableContext) {
        // With useSingleRow the count is 1; otherwise it is the host's viewport row count.
        return useSingleRow ? 1 : portfolioTableContext.getViewportRowsCount();
    }
}
