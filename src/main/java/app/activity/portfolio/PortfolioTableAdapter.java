/*
 * Adapts a portfolio record table model to a RecyclerView, adding a footer row, portfolio sorting
 * and position clicks. The portfolio type is fixed at construction, and the footer uses it to look
 * up the portfolio's positions. The subscription host is set afterwards through setSubscription
 * and is read when a slow sort needs the loading overlay. Header sort requests reach onItemAction,
 * which maps the column to a PortfolioSortOption and asks the root QueuedPortfolioActivity to
 * apply it; applySavedSort maps the stored option back to a column. View type 5 is the footer,
 * created and bound here, and type 19 is left unbound.
 */
package app.activity.portfolio;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.contract.clarification.ContractClarificationUILogic;
import app.partition.ui.SymbolHeaderCell;
import app.partitioned.QuoteRowBuilder;
import app.portfolio.view.PortfolioRowBase;
import sab.gt.app.R;
import app.shared.activity.base.ActivityStateHost;
import app.shared.columnchooser.WebAppColumn;
import app.shared.persistent.AppConfig;
import app.shared.ui.table.TableContext;
import app.shared.ui.table.BaseFixedColumnTableRowAdapter;
import app.shared.ui.table.Column;
import app.shared.ui.table.ColumnLayout;
import app.shared.ui.table.FixedColumnRowLayout;
import app.shared.ui.table.RecordTableModel;
import app.shared.ui.table.RecyclerTableAdapter;
import app.shared.util.BaseUIUtil;
import app.shared.util.LinksUtils;
import app.compat.AndroidResources;
import app.tablemodel.ListItem;
import column.WebColumnOptionData;
import control.AllowedFeatures;
import control.Control;
import crypto.ContractClarificationOrigin;
import java.util.ArrayList;
import java.util.List;
import portfolio.Position;
import text.CoreUtils;
import zalbevio.PortfolioSortOption;
import zalbevio.ZalbeVio;
import zalbevio.ZalbeVioType;
import utils.MessageUtils;

public abstract class PortfolioTableAdapter extends RecyclerTableAdapter {

    /**
     * Selects the portfolio whose positions the footer scans for clarifications.
     */
    public final ZalbeVioType portfolioType;
    /**
     * Null until setSubscription is called; onItemAction dereferences it when a slow web sort
     * succeeds.
     */
    public PortfolioSubscriptionHost subscription;
    /**
     * Captured once in the constructor from isFooterSupported, which returns false here, so a
     * subclass must override that method to get a footer. The override runs during construction,
     * before subclass fields are set, so it must not depend on them. This field gates both
     * getItemCount and getFooterViewType.
     */
    public final boolean hasFooter;

    public PortfolioTableAdapter(TableContext hostView, ZalbeVioType portfolioType, RecordTableModel tableModel, int rowLayout, int positiveModelType, int fallbackModelType, ColumnLayout headerColumns) {
        super(hostView, tableModel, rowLayout, positiveModelType, fallbackModelType, headerColumns);
        this.portfolioType = portfolioType;
        this.hasFooter = isFooterSupported();
    }

    /**
     * Static accessor that FooterViewHolder.bind uses to reach the enclosing adapter's portfolio
     * type.
     */
    public static ZalbeVioType getPortfolioTypeOf(PortfolioTableAdapter adapter) {
        return adapter.portfolioType;
    }

    @Override
    public int getColumnContainerId() {
        return R.id.row_scrollable;
    }

    /**
     * Builds a row holder with the header hidden and with no tooltip or FAQ icon id.
     */
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int viewType, int layoutId) {
        return createViewHolderWithOptions(parent, viewType, layoutId, false, null, 0);
    }

    /**
     * Inflates the layout, wires the header FAQ icon and builds one cell binder per column of the
     * view type's layout. It wraps those binders in a header holder and passes it to
     * createRowViewHolder, so subclasses can change the row holder type without redoing inflation.
     */
    public RecyclerView.ViewHolder createViewHolderWithOptions(ViewGroup parent, int viewType, int positiveLayoutId, boolean headerVisible, String tooltip, int faqIconId) {
        ColumnLayout columns = getModelForViewType(viewType);
        View view = this.inflater.inflate(positiveLayoutId, parent, false);
        // The FAQ icon is clickable only when isHeaderIconVisible holds for the click data; a
        // click opens the FAQ for this tooltip and icon id.
        LinksUtils.setClickIfAllowed(view.findViewById(R.id.header_faq_icon),
                data -> isHeaderIconVisible(tooltip, data),
                v -> onHeaderIconClick(tooltip, faqIconId, v)
        );
        List binders = buildCellBinders(view, view, columns, viewType);
        BaseFixedColumnTableRowAdapter.HeaderHolder holder = newHeaderHolder(view, binders, headerVisible);
        return createRowViewHolder(viewType, view, holder);
    }

    /**
     * True only when LinksUtils.loggedOutPredicate accepts the data and a non-empty tooltip was
     * given.
     */
    public static boolean isHeaderIconVisible(String tooltip, Object data) {
        return LinksUtils.loggedOutPredicate.test(data) && !CoreUtils.isEmpty(tooltip);
    }

    public static void onHeaderIconClick(String tooltip, int iconId, View view) {
        LinksUtils.openFaqByIndex(tooltip, iconId);
    }

    /**
     * Only type 5 has a footer layout and any other type throws, so callers must send only footer
     * types here, as onCreateViewHolder does.
     */
    public RecyclerView.ViewHolder createFooterViewHolder(ViewGroup parent, int positiveModelType) {
        if (positiveModelType == 5) {
            View footer = this.inflater.inflate(R.layout.portfolio_recyclerview_empty_footer, parent, false);
            return newFooterViewHolder(footer);
        }
        throw new IllegalStateException("Footer view holder not supported with type " + positiveModelType);
    }

    /**
     * Override point for the footer holder; the default builds a FooterViewHolder with
     * clarifications enabled.
     */
    public RecyclerView.ViewHolder newFooterViewHolder(View view) {
        return new FooterViewHolder(view);
    }

    /**
     * With web sorting enabled, the option is converted to its variant and that variant's key is
     * used directly as the column id. Otherwise only the symbol and P&L options map to a column,
     * and any other option yields null.
     */
    public final Column findSortColumn(PortfolioSortOption sortOption) {
        String columnKey;
        if (MessageUtils.boolOrDefault(Control.getInstance()
                .getCacheManager()
                .isWebSortingEnabled(), false)) {
            String optionKey = PortfolioSortOption.toVariant(sortOption).getKey();
            return getTableModel().findColumnById(optionKey);
        }
        String optionKey = sortOption.getKey();

        // Example: pnlSort resolves to the column with id UNREALIZED_PL, if the table model has
        // one.
        if(PortfolioSortOption.symbolSort.getKey().equals(optionKey)) {
            columnKey = "INSTRUMENT";
        } else if (PortfolioSortOption.pnlSort.getKey().equals(optionKey)) {
            columnKey = "UNREALIZED_PL";
        } else {
            return null;
        }
        return getTableModel().findColumnById(columnKey);
    }


    /**
     * Restores the sort stored in AppConfig; if the stored option maps to no column, the current
     * sort is left unchanged.
     */
    public void applySavedSort() {
        Column column = findSortColumn(AppConfig.instance.getPorfolioSorting());
        if (column == null) {
            return;
        }
        // The sort model takes the stored direction (forward = ascending) and the abs flag.
        boolean ascending = AppConfig.instance.getPorfolioSortingAscending();
        boolean defaultDirectionRules = AppConfig.instance.getPortfolioSortingAbs();
        sortModel.setSort(column, ascending, defaultDirectionRules);
    }

    /**
     * True when the column carries any option of type SLOW_SORTING; a null column yields false.
     */
    public boolean hasSlowSortingOption(WebAppColumn column) {
        if (column != null) {
            for (WebColumnOptionData option : column.getColumnData().getOptions()) {
                if (option.getType() == WebColumnOptionData.Type.SLOW_SORTING) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Default holder that takes the given header and gets null for its third argument; subclasses
     * override this to use their own holders.
     */
    public BaseFixedColumnTableRowAdapter.RowHolder createRowViewHolder(int viewType, View view, BaseFixedColumnTableRowAdapter.HeaderHolder header) {
        return new BaseFixedColumnTableRowAdapter.RowHolder(view, header, null);
    }

    /**
     * Does nothing for a row without a position. Otherwise the position goes to the host view,
     * which must implement PortfolioTableContext; if it does not, only an error is logged.
     */
    public void openContractDetails(PortfolioRowBase row) {
        Position position = row.getPosition();
        if (position != null) {
            TableContext host = getHostView();
            if (host instanceof PortfolioTableContext) {
                PortfolioTableContext basePortfolioTableContext = (PortfolioTableContext) host;
                basePortfolioTableContext.onPositionClickAction(position);
            } else {
                MessageUtils.logError("Failed to open contract details for leg. Context is not instance of IBasePortfolioTableContext");
            }
        }
    }

    public void setSubscription(PortfolioSubscriptionHost hostMut) {
        this.subscription = hostMut;
    }

    /**
     * Every sub-row click is handled as a position click, and the item must be a PortfolioRowBase
     * or the cast fails.
     */
    @Override
    public void onSubRowClick(ListItem item) {
        openContractDetails((PortfolioRowBase) item);
    }

    /**
     * The new state is ignored; the sort model always sorts again.
     */
    public void onSortStateChanged(boolean sortState) {
        sortModel.resort();
    }

    /**
     * Chooses between the web sort key and the plain sort key using the same web-sorting flag that
     * findSortColumn checks, so the two stay consistent.
     */
    public String getColumnKey(WebAppColumn column) {
        if (MessageUtils.boolOrDefault(Control.getInstance().getCacheManager().isWebSortingEnabled(), false)) {
            return column.getWebSortKey();
        } else {
            return column.getSortKey();
        }
    }

    public PortfolioSubscriptionHost getSubscription() {
        return subscription;
    }

    public boolean isFooterSupported() {
        return false;
    }

    /**
     * Adds one slot for the footer when the hasFooter field is set and hasFooter(rowsCount)
     * agrees. Example: with the field set and the base adapter reporting 10 items, the count is
     * 11.
     */
    @Override
    public int getItemCount() {
        int footerCount = (this.hasFooter && hasFooter(getRows().size())) ? 1 : 0;
        return super.getItemCount() + footerCount;
    }

    /**
     * Footer holders (type 5) are bound through BindableViewHolder.bind, which ignores the
     * position; all other types except 19 use the base binding.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == 5) {
            ((BindableViewHolder) holder).bind();
        } else if (holder.getItemViewType() == 19) {
            // spacer row: nothing to bind
        } else {
            super.onBindViewHolder(holder, position);
        }
    }

    /**
     * Type 5 is created here as the footer; all other types go to the base adapter.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 5) {
            return createFooterViewHolder(parent, viewType);
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    /**
     * Widget holders from BasePortfolioFragment get their widget attached before the base handling
     * runs.
     */
    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        if (holder instanceof BasePortfolioFragment.WidgetViewHolder) {
            ((BasePortfolioFragment.WidgetViewHolder) holder).attachWidget();
        }
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public boolean hasFooter(int rowsCount) {
        return true;
    }

    /**
     * The extended leg layouts are used while QuoteRowBuilder reports extended rows as enabled;
     * otherwise the base layouts are used.
     */
    @Override
    public int getExpandedSubRowLayoutId() {
        return QuoteRowBuilder.isExtendedRowEnabled() ? R.layout.leg_row_layout_fixed : super.getExpandedSubRowLayoutId();
    }

    @Override
    public int getExpandedRowLayoutId() {
        return QuoteRowBuilder.isExtendedRowEnabled() ? R.layout.leg_row_layout_scrollable : super.getExpandedRowLayoutId();
    }

    /**
     * Maps a header sort request to a PortfolioSortOption and applies it to the root model. A null
     * asc counts as ascending: asc null or true gives descending false, and only asc false gives
     * true. Returns false, with a warning, when the column is unsupported, when its key is empty
     * or when the root model is not a QueuedPortfolioActivity.
     */
    @Override
    public boolean onItemAction(Column column, Boolean asc, boolean priortize, boolean refresh) {
        boolean descending = !(asc == null || asc);
        // Symbol columns and symbol header cells both sort by symbol.
        if ((column instanceof PortfolioSymbolColumn) || (column instanceof SymbolHeaderCell)) {
            RecordTableModel tableModel = getRoot();
            if (tableModel instanceof QueuedPortfolioActivity) {
                return ((QueuedPortfolioActivity) tableModel).applyPortfolioState(PortfolioSortOption.symbolSort, descending, priortize, refresh);
            }
        } else if (column instanceof UnrealizedPnlColumn) {
            RecordTableModel tableModel2 = getRoot();
            if (tableModel2 instanceof QueuedPortfolioActivity) {
                return ((QueuedPortfolioActivity) tableModel2).applyPortfolioState(PortfolioSortOption.pnlSort, descending, priortize, refresh);
            }
        } else if (column instanceof WebAppColumn) {
            WebAppColumn wc = (WebAppColumn) column;
            String key = getColumnKey(wc);
            if (CoreUtils.isNotEmpty(key)) {
                boolean hasSlowSorting = hasSlowSortingOption(wc);
                // The key from getColumnKey, web or plain, is turned back into a sort option here.
                PortfolioSortOption sortVal = PortfolioSortOption.fromKey(key);
                RecordTableModel tableModel3 = getRoot();
                boolean success = false;
                if (tableModel3 instanceof QueuedPortfolioActivity) {
                    success = ((QueuedPortfolioActivity) tableModel3).applyPortfolioState(sortVal, descending, priortize, refresh);
                }
                // The overlay is shown only after the model accepts a slow sort, and its message
                // depends on whether this is a refresh. The subscription must already be set by
                // this point.
                if (success && hasSlowSorting) {
                    ActivityStateHost.ProgressDialogState progressDialogState = getSubscription().getLoadingOverlay();
                    progressDialogState.setProgressMessage(AndroidResources.getString(refresh ? R.string.REFRESHING_SORT : R.string.WAIT));
                    progressDialogState.show();
                }
                return success;
            }
        }
        // Reached whenever no branch returned, including a WebAppColumn with an empty key or a
        // root model of another type.
        if (column == null) {
            MessageUtils.logWarning("Portfolio.onSort called with null column");
        } else {
            MessageUtils.logWarning("Portfolio doesn't support sorting by column with id=" + column.getLabel() + " & Column Name=" + column.getValueText());
        }
        return false;
    }

    /**
     * With a footer, the position just before the last one gets type 19; for example, with
     * itemCount 11 that is position 9.
     */
    @Override
    public Integer getFooterViewType(int adapterPosition, int itemCount, int rowsCount) {
        if (this.hasFooter && hasFooter(rowsCount) && adapterPosition == itemCount - 2) {
            return 19;
        }
        return super.getFooterViewType(adapterPosition, itemCount, rowsCount);
    }

    /**
     * Holders that bind from adapter state instead of a row; onBindViewHolder calls bind for
     * footer types.
     */
    public abstract class BindableViewHolder extends RecyclerView.ViewHolder {
        public BindableViewHolder(View view) {
            super(view);
        }

        public abstract void bind();
    }

    /**
     * Footer holding a FAB placeholder, an optional clarification area, a brand label and a
     * disclaimer link, all looked up once in the constructor.
     */
    public class FooterViewHolder extends BindableViewHolder {
        public final View fabPlaceholder;
        public final ContractClarificationUILogic clarificationHelper;
        public final View brandLabel;
        public final TextView disclaimerLink;

        public FooterViewHolder(View view) {
            this(view, true);
        }

        /**
         * The footer's root view must be a FixedColumnRowLayout because it is made non-scrollable.
         * With hasClarification false, the helper stays null and bind skips the clarification
         * step.
         */
        public FooterViewHolder(View view, boolean hasClarification) {
            super(view);
            ((FixedColumnRowLayout) this.itemView).setScrollable(false);
            this.fabPlaceholder = this.itemView.findViewById(R.id.fab_placeholder);
            this.clarificationHelper = hasClarification ? new ContractClarificationUILogic(this.itemView, -1) : null;
            this.brandLabel = this.itemView.findViewById(R.id.brandLabel);
            this.disclaimerLink = (TextView) this.itemView.findViewById(R.id.disclaimer_link);
        }

        @Override
        public void bind() {
            // The placeholder is shown only when BaseUIUtil.isEnabledFeature() returns true.
            BaseUIUtil.setVisibleOrGone(this.fabPlaceholder, BaseUIUtil.isEnabledFeature());
            if (this.clarificationHelper != null) {
                // The clarifications of an earlier bind are removed first.
                this.clarificationHelper.clear();
                // The portfolio is looked up again on every bind; if none exists for this type,
                // the clarifications stay cleared.
                ZalbeVio portfolio = Control.getInstance().getPortfolioByType(getPortfolioTypeOf(PortfolioTableAdapter.this));
                if (portfolio != null) {
                    List<Position> positions = portfolio.getPositions();
                    // Clarifications are shown only for a known portfolio that has at least one
                    // position: one per clarification type the positions' contracts carry.
                    List<String> clarificationTypes = new ArrayList<>();
                    // Example: positions whose records carry the types A, B, A and an empty type
                    // give the list [A, B] in first-seen order; positions with no record are
                    // skipped.
                    for (Position position : positions) {
                        control.Record record = position.getRecord();
                        String type = record != null ? record.clarification() : null;
                        if (CoreUtils.isNotEmpty(type) && !clarificationTypes.contains(type)) {
                            clarificationTypes.add(type);
                        }
                    }
                    if (!clarificationTypes.isEmpty()) {
                        this.clarificationHelper.showClarifications(clarificationTypes, ContractClarificationOrigin.POSITION_LIST);
                    }
                }
            }
            // The brand label is shown only on internal builds that are not mobile builds.
            BaseUIUtil.setVisibleOrGone(this.brandLabel, AllowedFeatures.isInternalBuild() && !Control.isMobileBuild());
            BaseUIUtil.setTotalText(this.disclaimerLink, null);
        }
    }
}
