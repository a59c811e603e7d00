/*
 * Presents a portfolio as a partitioned table of section, subsection, position, cash, header, pie,
 * wizard and leg rows, backed by a CymeRexTableModel that is the adapter's root. Each row's
 * CymeRexRowType is mapped to a numeric view type in getRowViewType, and that number chooses the
 * layout, column model and holder in onCreateViewHolder, buildRowCells, newRowHolder,
 * createRowViewHolder and RowViewFactory.createHolder. Row clicks and expand requests go to the
 * controller's updateRow with a PartitionedRowsAnimation started on recyclerView. When that
 * animation finishes, updateExpandableRows recomputes which section rows head content and
 * refreshes sticky rows. setRecyclerView must be called before any click, expand or expandable-row
 * update, since those paths dereference recyclerView. Internal builds swap in other layouts and
 * holders and a horizontal gap.
 */
package sab.gt.activity.partitions;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import androidx.recyclerview.widget.RecyclerView;

import app.compat.AndroidResources;
import control.AllowedFeatures;
import control.Control;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.partitioned.CymeRexRow;
import app.partitioned.PartitionedRowsAnimation;
import cymerex.ui.ActivityCellHolder;
import cymerex.ui.CymeRexTableModel;
import cymerex.ui.SectionViewHolder;
import cymerex.ui.SubsectionViewHolder;
import app.partition.ui.AccountSectionHolder;
import app.partition.ui.GoToIaHolder;
import app.partition.ui.GoToIaLegacyHolder;
import app.partition.ui.ImpactPositionHolder;
import portfolio.Position;
import rowclick.RowClickGuard;
import app.activity.portfolio.PortfolioSubscriptionHost;
import app.activity.portfolio.PortfolioTableAdapter;
import app.activity.portfolio.PortfolioTableContext;
import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription;
import app.shared.activity.base.SubscriptionCallbacks;
import sab.gt.shared.activity.partitions.CymeRexRowType;
import app.shared.persistent.AppConfig;
import app.shared.ui.table.BaseFixedColumnTableRowAdapter;
import app.shared.ui.table.BaseLayoutManager;
import app.shared.ui.table.ColumnBase;
import app.shared.ui.table.ColumnLayout;
import app.shared.ui.table.FixedColumnTableLayoutManager;
import app.shared.ui.table.OneWayScrollPaceableRecyclerView;
import app.shared.ui.table.RecordTableModel;
import app.shared.ui.table.RecordViewHolder;
import app.shared.ui.table.RecyclerTableAdapter;
import app.shared.ui.table.RowExpander;
import app.shared.ui.table.TableCell;
import app.shared.util.BaseUIUtil;
import app.sorting.SortingModel;
import app.tablemodel.ListItem;
import text.CoreUtils;
import zalbevio.ZalbeVioType;
import utils.BaseLogger;
import utils.MessageUtils;

public abstract class CymeRexAdapter
        extends PortfolioTableAdapter
{
    /**
     * Each layout constant is chosen once, when the class loads, from isInternalBuild, so every
     * row of a given type in a process uses the same layout variant.
     */
    public static final int SECTION_ROW_LAYOUT = AllowedFeatures.isInternalBuild()
            ? R.layout.impact_partition_portfolio_section_row
            : R.layout.partitioned_portfolio_section_row;
    public static final int SUBSECTION_ROW_LAYOUT = AllowedFeatures.isInternalBuild()
            ? R.layout.impact_partition_portfolio_subsection_row
            : R.layout.partitioned_portfolio_subsection_row;
    public static final int POSITION_ROW_LAYOUT = AllowedFeatures.isInternalBuild()
            ? R.layout.impact_partitioned_portfolio_row
            : R.layout.partitioned_portfolio_position_row_new;
    public static final int CASH_ROW_LAYOUT = AllowedFeatures.isInternalBuild()
            ? R.layout.impact_partition_portfolio_cash_row
            : R.layout.partitioned_portfolio_cash_row;
    public static final int HEADER_ROW_LAYOUT = AllowedFeatures.isInternalBuild()
            ? R.layout.impact_partitioned_portfolio_header_row
            : R.layout.partitioned_portfolio_header_row;
    public static final BaseLogger LOG = new BaseLogger("PPA: ");
    /**
     * Set through setRecyclerView. It hosts the PartitionedRowsAnimation, and its current
     * animation is what hasRunningAnimation and onExpandChanged inspect.
     */
    public OneWayScrollPaceableRecyclerView recyclerView;

    /**
     * Reuses the host's shared subscription when it has one, otherwise creates one through the
     * abstract createPortfolioSubscription. The same subscription is given to both this adapter
     * and the root model, and the saved sort is applied only after both hold it.
     */
    public CymeRexAdapter(PortfolioTableContext adapter,
            CymeRexTableModel controller) {
        // The table type follows the persisted forex flag: COMMON_FOREX when getFxPortfolio is
        // true, COMMON otherwise.
        super(adapter,
                AppConfig.instance.getFxPortfolio() ? ZalbeVioType.COMMON_FOREX : ZalbeVioType.COMMON,
                controller,
                POSITION_ROW_LAYOUT,
                -1,
                AllowedFeatures.isInternalBuild()
                        ? R.layout.impact_table_header_row
                        : R.layout.table_header_row,
                BaseLayoutManager.getCymeRexLayout());
        PortfolioSubscriptionHost subscription = adapter.getBasePortfolioSubscription();
        // no shared base subscription - create a new one
        if (subscription == null) {
            subscription = createPortfolioSubscription(getPortfolioController(),
                    adapter.createSubscriptionKey());
        }
        setSubscription(subscription);
        ((CymeRexTableModel) getRoot()).setBaseSubscription(subscription);
        applySavedSort();
    }

    /**
     * Returns the view's current rows animation (running or finished), or null if it has none.
     */
    public static PartitionedRowsAnimation getRowAnimation(View rowView) {
        // A view holds at most one animation, so any other Animation type makes this return null,
        // just as no animation does.
        Animation animation = rowView.getAnimation();
        return animation instanceof PartitionedRowsAnimation
                ? ((PartitionedRowsAnimation) animation)
                : null;
    }

    /**
     * True only while a PartitionedRowsAnimation is attached and not yet ended, so a finished
     * animation left on the view does not block clicks.
     */
    static public boolean hasRunningAnimation(View rowView) {
        PartitionedRowsAnimation animation = getRowAnimation(rowView);
        return (animation != null) && !animation.hasEnded();
    }

    /**
     * Applies the cell width for this row type first, then wraps the single holder in a
     * one-element list, which is the cell list that section and subsection rows use.
     */
    public final List bindHolderList(View convertView,
            int rowType,
            ColumnBase cellHolder) {
        applyCellWidth(convertView, rowType, cellHolder);
        List list = new ArrayList();
        list.add(cellHolder);
        return list;
    }

    /**
     * Collects the indexes of section or subsection rows whose next row is neither kind. For
     * example, types [SECTION, SUBSECTION, POSITION, SECTION, SECTION] give [1]: index 0 is
     * followed by a subsection, index 3 by a section, and index 4 is last.
     */
    public void updateExpandableRows() {
        List indexes = new ArrayList();
        List<CymeRexRow> rows = getDisplayRows();
        for (int i = 0; i < rows.size(); i++) {
            CymeRexRow row = rows.get(i);
            CymeRexRowType rowType = row.getRowType();
            if (rowType == CymeRexRowType.SUBSECTION
                    || rowType == CymeRexRowType.SECTION) {
                // The last row is never recorded, because it has no following row that could be
                // its content.
                if (i < rows.size() - 1) {
                    CymeRexRow nextRow = rows.get(i + 1);
                    if (nextRow.getRowType() != CymeRexRowType.SECTION
                            && nextRow.getRowType() != CymeRexRowType.SUBSECTION) {
                        indexes.add(i);
                    }
                }
            }
        }
        boolean needUpdate = false;
        List oldPortfolioRows = getPortfolioController().getRows();
        // A null stored list or a size change forces an update. Otherwise the lists are compared
        // element by element, and Objects.equals compares the boxed index values rather than
        // references.
        if (oldPortfolioRows == null || indexes.size() != oldPortfolioRows.size()) {
            needUpdate = true;
        } else {
            for (int i = 0; i < oldPortfolioRows.size(); i++) {
                if (!Objects.equals(oldPortfolioRows.get(i), indexes.get(i))) {
                    needUpdate = true;
                    break;
                }
            }
        }
        // An unchanged index list returns early, which skips the setRows call and the sticky-row
        // relayout.
        if (!needUpdate) {
            return;
        }
        getPortfolioController().setRows(indexes);
        // Only a FixedColumnTableLayoutManager keeps sticky rows, so other layout managers need
        // nothing after setRows.
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof FixedColumnTableLayoutManager) {
            // need to re update fixed rows
            ((FixedColumnTableLayoutManager) layoutManager).updateStickyRows();
        }
    }

    public abstract CymeRexTableModel createPortfolioController(
            int viewportRowsCount,
            CymeRexAdapter rowAdapter);

    public abstract PortfolioSubscriptionHost createPortfolioSubscription(
            CymeRexTableModel controller,
            BaseSubscription.SubscriptionKey key);

    @Override
    public int getIndicatorWidth() {
        // On internal builds the indicator width becomes the gap size. Elsewhere the base width is
        // kept.
        return AllowedFeatures.isInternalBuild()
                ? getGapSize()
                : super.getIndicatorWidth();
    }

    @Override
    public int getRowViewType(ListItem rawRow) {
        // Every row reaching this adapter must be a CymeRexRow; any other ListItem fails this
        // cast.
        CymeRexRow row = (CymeRexRow) rawRow;
        return getRowViewType(row);
    }

    @Override
    public SortingModel createSortModel(Context activity) {
        return new SortingModel(activity, this, false);
    }

    @Override
    public void onExpandChanged(boolean expand, int index, Runnable callback) {
        // The validity check below compares index against getItemCount. An out-of-range index is
        // only logged, and the callback is never run.
        MessageUtils.logWithFlag("PPA animateExpand(expand=" + expand + "; index=" + index + ")", true);
        int itemCount = getItemCount();
        if (index >= 0 && index < itemCount) {
            CymeRexRow row = (CymeRexRow) getSortedRow(index);
            boolean isDebug = Control.isGlobalPaused();
            if (isDebug) {
                MessageUtils.log(" got row: " + row);
            }
            String rowId = row.getRowId();
            CymeRexTableModel controller = getPortfolioController();
            // Only an animation attached to the recycler view itself counts. A null or ended one
            // lets this call toggle the row directly.
            PartitionedRowsAnimation runningAnimation = getRowAnimation(/*hostView*/recyclerView);
            if (runningAnimation == null || runningAnimation.hasEnded()) {
                // no animation already running - toggle current row
                if (isDebug) {
                    MessageUtils.log(" no animation already running - fine");
                }
                // toggleRow flips the row's state before updateRow builds the animation for it.
                controller.toggleRow(index);
            } else {
                // canceling or cancelled existing animation
                String animationRowId = runningAnimation.getName();
                // A matching name means the same row was requested again, which is expected. A
                // different row is logged as an error. In both cases the running animation is
                // cancelled.
                if (CoreUtils.stringsEqual(animationRowId, rowId)) {
                    if (isDebug) {
                        MessageUtils.log(" animation already running for this row. canceling");
                    }
                } else {
                    MessageUtils.logError("animation is running for another row. animationRowId="
                            + animationRowId + ", requested=" + rowId);
                }
                final PartitionedRowsAnimation finalRunningAnimation = runningAnimation;
                finalRunningAnimation.cancel();
                // restart once the current animation is cancelled
                controller.runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        MessageUtils.log("restarting animateExpand(index=" + index + ")");
                        CymeRexAdapter.this.onExpandChanged(expand, index, callback);
                    }
                });
                return;
            }
            // The animation is named by the row id so that a later request can compare getName
            // with its own row id.
            PartitionedRowsAnimation runnable = new PartitionedRowsAnimation(rowId, /*view*/recyclerView);
            // forceExpand is false here, whereas onRowClick passes true.
            controller.updateRow(index,
                    row,
                    /*animCallback*/runnable,
                    /*forceExpand*/ false);
            runnable.addFinishCallback(callback);
            runnable.addFinishCallback(new Runnable() {
                @Override
                public void run() {
                    // this is visuals (expand/collapse icons). controller updated in updateRow() above
                    updateExpandableRows();
                }
            });
            // With no rows to animate, the finish callbacks run immediately, so the caller's
            // callback and the icon refresh still happen.
            if (runnable.hasRows()) {
                recyclerView.startAnimation(runnable);
            } else {
                runnable.runFinishCallbacks();
            }
        } else {
            MessageUtils.logError("animateExpand(index=" + index + ") invalid index. rowsCount=" + itemCount);
        }
    }

    @Override
    public ColumnLayout getModelForViewType(int viewType) {
        // View type numbers here must match those returned by
        // getRowViewType(CymeRexRow): 14 cash, 11 pie, 12 wizard.
        if (viewType == 14) {
            // cash row
            return BaseLayoutManager.getCashRowLayout(true);
        } else if (viewType == 11
                || viewType == 12) {
            // pie and wizard rows have no column layout
            return null;
        }
        // Types 9 and 10 for sections, 3 and 4 for positions, and 13, 15 and 18 all take the base
        // class's column layout.
        return super.getModelForViewType(viewType);
    }

    public void setRecyclerView(OneWayScrollPaceableRecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public RecordTableModel createController(RecyclerTableAdapter adapter) {
        return createPortfolioController(
                getPortfolioAdapter().getViewportRowsCount(),
                (CymeRexAdapter) adapter);
    }

    @Override
    public int getLeadingWidth() {
        // As with the indicator width, internal builds replace the leading width with the gap.
        return AllowedFeatures.isInternalBuild()
                ? getGapSize()
                : super.getLeadingWidth();
    }

    @Override
    public RowExpander createExpandLogic() {
        return new RowViewFactory();
    }

    @Override
    public int getAvailableWidth() {
        int availableWidth = super.getAvailableWidth();

        // Removes the gap on both sides. A 16 px gap gives 32 px less width, and non-internal
        // builds lose nothing because the gap is 0.
        availableWidth -= getGapSize() * 2;

        return availableWidth;
    }

    @Override
    public BaseFixedColumnTableRowAdapter.RowHolder newRowHolder(View rowView,
            BaseFixedColumnTableRowAdapter.HeaderHolder headerHolder,
            BaseFixedColumnTableRowAdapter.CellsHolder cells,
            int viewType) {
        // On internal builds the cash row gets a GoToIaLegacyHolder. Every other type gets a plain
        // RowHolder.
        if (viewType == 14
                && AllowedFeatures.isInternalBuild()) {
            return new GoToIaLegacyHolder(this, rowView, headerHolder, cells);
        }
        return new BaseFixedColumnTableRowAdapter.RowHolder(rowView, headerHolder, cells);
    }

    @Override
    public BaseFixedColumnTableRowAdapter.RowHolder createRowViewHolder(int viewType,
            View convertView, BaseFixedColumnTableRowAdapter.HeaderHolder headerHolder) {
        // Only the internal-build cash header row (15) gets a GoToIaHolder. Both branches pass
        // null body cells.
        if (AllowedFeatures.isInternalBuild()
                && viewType == 15) {
            return new GoToIaHolder(this, convertView, headerHolder, null);
        }
        return new BaseFixedColumnTableRowAdapter.RowHolder(convertView, headerHolder, null);
    }

    @Override
    public List buildRowCells(
            boolean header,
            View convertView,
            ColumnLayout model,
            int rowType) {
        // Subsection (10) and section (9) rows get one holder each, wrapped by bindHolderList.
        // Every other type uses the base cell construction.
        switch (rowType) {
        case 10: {
            ColumnBase cellHolder = createCellHolder(convertView);
            return bindHolderList(convertView, rowType, cellHolder);
        }
        case 9: {
            ColumnBase cellHolder = AllowedFeatures.isInternalBuild()
                    ? new AccountSectionHolder(convertView)
                    : new SectionViewHolder(convertView);
            return bindHolderList(convertView, rowType, cellHolder);
        }
        default:
            return super.buildRowCells(
                    header,
                    convertView,
                    model,
                    rowType);
        }
    }

    /**
     * Used for subsection rows. Internal builds use ImpactPositionHolder, and others use
     * SubsectionViewHolder.
     */
    public ColumnBase createCellHolder(View convertView) {
        ColumnBase cellHolder = AllowedFeatures.isInternalBuild()
                ? new ImpactPositionHolder(convertView)
                : new SubsectionViewHolder(convertView);
        return cellHolder;
    }

    /**
     * Inflate an expandable row holder ( like SectionViewHolder, SubsectionViewHolder etc).
     * @param rowType
     * row type ( SECTION, SUBSECTION, etc)
     */
    public ExpandableRowHolder inflateExpandableHolder(ViewGroup cellView,
            int rowType,
            int id) {
        // The column model comes from the view type itself, so this relies on getModelForViewType
        // for 9 and 10 falling through to the base class.
        ColumnLayout model = getModelForViewType(rowType);
        // Inflated without attaching, because the RecyclerView attaches holder views itself.
        View convertView = inflater.inflate(id, cellView, false);
        List list = buildRowCells(true, convertView, model, rowType);
        // The expander is sized to getScreenWidth, which is already reduced by the gap on both
        // sides.
        BaseFixedColumnTableRowAdapter.SectionHolder expander =
                createCellHolderWrapper(model, convertView, getScreenWidth());
        BaseFixedColumnTableRowAdapter.HeaderHolder headerHolder = newHeaderHolder(convertView, list, false);
        return createExpandableHolder(convertView, expander, headerHolder);
    }

    public ExpandableRowHolder createExpandableHolder(View convertView,
            BaseFixedColumnTableRowAdapter.SectionHolder expander,
            BaseFixedColumnTableRowAdapter.HeaderHolder bodyCellHolder) {
        return new ExpandableRowHolder(convertView, bodyCellHolder, expander);
    }

    /**
     * Factory method to implement custom expander logic ( like as section holder ). Default
     * implementation creates a plain section holder.
     */
    public BaseFixedColumnTableRowAdapter.SectionHolder createCellHolderWrapper(ColumnLayout model,
            View view, int bodyWidth) {
        return new BaseFixedColumnTableRowAdapter.SectionHolder(view, model, bodyWidth);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every case here must match a number returned by getRowViewType. Positions (3 and 4) and
        // unknown types fall through to the base class.
        switch (viewType) {
        case 9:
            return inflateExpandableHolder(parent, viewType, SECTION_ROW_LAYOUT);
        case 10:
            return inflateExpandableHolder(parent, viewType, SUBSECTION_ROW_LAYOUT);
        case 11:
            return createViewHolder(parent, viewType,
                    R.layout.partitioned_portfolio_pie_row);
        case 12:
            return createViewHolder(parent, viewType,
                    R.layout.partitioned_portfolio_wizard_row);
        case 13:
            return createViewHolder(parent, viewType, R.layout.expander_leg_row);
        case 14:
            // Internal cash rows are built through createRowViewHolder with the cash column model.
            // Other builds use the generic createViewHolder with the same layout constant.
            if (AllowedFeatures.isInternalBuild()) {
                return createRowViewHolder(inflateLayout(CASH_ROW_LAYOUT, parent),
                        getModelForViewType(viewType),
                        viewType);
            } else {
                return createViewHolder(parent, viewType, CASH_ROW_LAYOUT);
            }
        case 15:
            // Cash and metals header rows share HEADER_ROW_LAYOUT. Only the cash header has a
            // label and a FAQ string, while 18 passes null and 0.
            return createViewHolderWithOptions(parent,
                    viewType,
                    HEADER_ROW_LAYOUT,
                    true,
                    getConvertCurrencyHeader(),
                    R.string.CONVERT_CURRENCY_FAQ_HEADER);
        case 18:
            return createViewHolderWithOptions(parent,
                    viewType,
                    HEADER_ROW_LAYOUT,
                    true,
                    /*headerLabel*/null,
                    /*headerFaqId*/0);
        default:
            return super.onCreateViewHolder(parent, viewType);
        }
    }

    public abstract String getConvertCurrencyHeader();

    @Override
    public int getScreenWidth() {
        int screenWidth = super.getScreenWidth();

        // Reduced by twice the gap, matching getAvailableWidth, so expanders and columns are sized
        // against the same inner width.
        screenWidth -= getGapSize() * 2;

        return screenWidth;
    }

    public PortfolioTableContext getPortfolioAdapter() {
        return (PortfolioTableContext) getHost();
    }

    @Override
    public boolean hasHeaderRow() {
        // The table has no separate header row. Its headers are data rows of types 15 and 18.
        return false;
    }

    public int getRowViewType(CymeRexRow row) {
        // These numbers are shared with onCreateViewHolder, getModelForViewType, buildRowCells,
        // newRowHolder, createRowViewHolder and RowViewFactory.createHolder, and must change
        // together. Positions map to 3 on internal builds and 4 otherwise, and
        // RowViewFactory.createHolder handles only 4.
        CymeRexRowType rowType = row.getRowType();
        switch (rowType) {
        case POSITION:
            return AllowedFeatures.isInternalBuild()
                    ? 3
                    : 4;
        case SUBSECTION:
            return 10;
        case SECTION:
            return 9;
        case PIE:
            return 11;
        case WIZARD:
            return 12;
        case LEG:
            return 13;
        case CASH:
            return 14;
        case CASH_HEADER_ROW:
            return 15;
        case METALS_HEADER_ROW:
            return 18;
        default:
            return super.getRowViewType(row);
        }
    }

    public final void syncViewport(boolean force) {
        // Does nothing while the adapter is inactive, so a sync posted earlier is dropped if the
        // adapter has since become inactive.
        if (isActive()) {
            PortfolioTableContext portfolioContext = getPortfolioAdapter();
            portfolioContext.viewportSynch(force);
        }
    }

    public void postViewportSync(boolean force) {
        CymeRexAdapter self = this;
        // The active check happens when the posted task runs on the host UI thread, not when it is
        // posted.
        runOnHostUiThread(() -> self.syncViewport(force));
    }

    public void onRowClick(int index) {
        // Clicks are dropped while the view animation runs or while the controller reports it is
        // animating, so a row is never updated during an expand or collapse.
        if (hasRunningAnimation(recyclerView)) {
            MessageUtils.log(" click on row index=" + index + " ignoring since haveRunningAnimation");
            return;
        }
        if (getPortfolioController().isAnimating()) {
            MessageUtils.log(" click on row index=" + index + " ignoring since animating");
            return;
        }
        CymeRexRow row = (CymeRexRow) getSortedRow(index);
        MessageUtils.logInfo(" click on row(index=" + index + "): " + row);
        if (RowClickGuard.shouldIgnore(row)) {
            return;
        }
        String rowId = row.getRowId();
        PartitionedRowsAnimation animation = new PartitionedRowsAnimation(rowId, recyclerView);
        // forceExpand is true for clicks, unlike onExpandChanged. The finish callback then
        // refreshes the expandable-row indexes.
        getPortfolioController().updateRow(index, row, animation, true);
        animation.addFinishCallback(new Runnable() {
            @Override
            public void run() {
                updateExpandableRows();
            }
        });
        Position position = row.getPosition();
        // The host is told of a position click only when the row carries a Position. This happens
        // before the animation starts.
        if (position != null) {
            getPortfolioAdapter().onPositionItemClick(index, row, position);
        }
        if (animation.hasRows()) {
            recyclerView.startAnimation(animation);
        } else {
            animation.runFinishCallbacks();
        }
    }

    public int getGapSize() {
        // Outside internal builds the gap is 0, so every gap-based width adjustment in this
        // adapter has no effect.
        return AllowedFeatures.isInternalBuild()
                ? AndroidResources.getDimensionPixels(R.dimen.general_gap)
                : 0;
    }

    @Override
    public List getPendingRows() {
        // This is the same list that updateExpandableRows stores with setRows.
        return getPortfolioController().getRows();
    }

    @Override
    public void reload() {
        // The base reload runs first, then the controller's own reload.
        super.reload();

        getPortfolioController().reload();
    }

    public CymeRexTableModel getPortfolioController() {
        return (CymeRexTableModel) getRoot();
    }

    public void clearStaticCaches() {
        // Clears only SubsectionViewHolder's static caches.
        SubsectionViewHolder.clearCaches();
    }

    /**
     * A row holder for section and subsection rows. It has no body cell holder, and it pairs the
     * header cells with a SectionHolder expander.
     */
    public class ExpandableRowHolder extends BaseFixedColumnTableRowAdapter.RowHolder {
        public final BaseFixedColumnTableRowAdapter.SectionHolder expander;

        public ExpandableRowHolder(
                View convertView,
                BaseFixedColumnTableRowAdapter.HeaderHolder bodyCellsHolder,
                BaseFixedColumnTableRowAdapter.SectionHolder expander) {
            super(convertView, bodyCellsHolder,
                    /*BodyCellHolder*/null /* expandable row has no 'body cell holder' */);
            this.expander = expander;
        }

        @Override
        public void bind(ListItem rawRow, int position) {
            bindExpandableRow((CymeRexRow) rawRow, position);
        }

        /**
         * Section rows count as expandable only when their child row list is empty, and then by
         * their own flag. Subsections use their flag directly. Every other row type is not
         * expandable.
         */
        public final boolean isExpandableRow(CymeRexRow row) {
            CymeRexRowType rowType = row.getRowType();
            boolean result = false;
            if (CymeRexRowType.SECTION == rowType) {
                CymeRexRow.SectionRow sectionRow = row.getSection();
                if (MessageUtils.isEmptyCollection(sectionRow.getRows())) {
                    result = sectionRow.isExpandable();
                }
            } else if (CymeRexRowType.SUBSECTION == rowType) {
                result = row.getSubsection().isExpandable();
            }
            return result;
        }

        public void bindExpandableRow(CymeRexRow row, int position) {
            // A non-expandable row calls onRecycled on the expander, so a reused holder drops the
            // expander state from the row it showed before.
            super.bind(row, position);
            if (isExpandableRow(row)) {
                expander.bind(position);
            } else {
                expander.onRecycled();
            }
        }
    }

    /**
     * Creates cell holders for position, cash and expanded rows.
     */
    public class RowViewFactory extends RowExpander {

        /**
         * Returns a holder only for position rows and null for anything else.
         */
        public ColumnBase createPositionHolder(View convertView, CymeRexRow positionRow) {
            if (positionRow.getRowType() == CymeRexRowType.POSITION) {
                return new RecordViewHolder(convertView);
            }
            return null;
        }

        public void onRowSelected(CymeRexRow positionRow) {
            CymeRexAdapter.this.redrawRow(positionRow);
        }

        @Override
        public ColumnBase createHolder(View convertView, int rowType) {
            // Only view type 4, non-internal positions, gets the legs-label holder. The label is
            // looked up once in the parent container, so convertView must already have a ViewGroup
            // parent.
            if (rowType == 4) {
                ViewGroup rowContainer = (ViewGroup) convertView.getParent();
                final View legsLabel = rowContainer.findViewById(R.id.legs_label);
                return new RecordViewHolder(convertView) {
                    // the legs label is shown only for positions that have legs
                    @Override
                    public void updateValue(ListItem rawRow) {
                        super.updateValue(rawRow);
                        TableCell cellStyle = (TableCell) rawRow.getCellStyle();
                        // A row without a cell style hides the legs label.
                        boolean hasLegs = cellStyle != null
                                ? cellStyle.getRecord().getPositionInfo().hasLegs()
                                : false;
                        BaseUIUtil.showOrHide(legsLabel, hasLegs);
                    }
                };
            } else if (rowType == 14
                    && !AllowedFeatures.isInternalBuild()) {
                return new ActivityCellHolder(CymeRexAdapter.this.activity(), convertView);
            }
            return null;
        }

        @Override
        public ColumnBase createExpanderHolder(View cell, ListItem row) {
            return createPositionHolder(cell, (CymeRexRow) row);
        }

        @Override
        public boolean expandAt(int index, List expandableRows) {
            // After the base expansion, the controller's filter text is set to the expanded id,
            // whatever result was returned.
            boolean result = super.expandAt(index, expandableRows);
            CymeRexTableModel controller = CymeRexAdapter.this.getPortfolioController();
            controller.setFilterText(getExpandedId());
            return result;
        }

        @Override
        public SubscriptionCallbacks getSubscription() {
            // Gives the expander the table state of this adapter's subscription.
            return CymeRexAdapter.this.getSubscription().getTableState();
        }

        @Override
        public void refresh() {
            // A refresh requested by the expander becomes a change notification on the outer
            // adapter.
            CymeRexAdapter.this.notifyChange();
        }

        @Override
        public void onRowUpdated(ListItem item) {
            // An updated row is redrawn through onRowSelected, so the cast requires a CymeRexRow.
            onRowSelected((CymeRexRow) item);
        }
    }
}
