package app.partitioned;

import account.Account;
import account.AccountListener;

import amc.table.ListState;

import com.connection.fix.FixUtils;

import control.AllowedFeatures;
import control.Control;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.compat.AndroidResources;
import app.portfolio.PortfolioLogicBase;
import app.portfolio.ZalbeVioLogic;
import app.shared.persistent.AppConfig;
import app.shared.ui.table.BaseLayoutManager;
import app.shared.ui.table.RecordTableModel;
import app.tablemodel.ItemVector;

import cymerex.ui.CymeRexTableModel;

import portfolio.Partition;
import portfolio.Position;
import portfolio.TagSet;

import res.StringIds2;

import sab.gt.shared.activity.partitions.CymeRexRowType;

import text.CoreUtils;

import utils.BaseLogger;
import utils.MessageUtils;

import zalbevio.PartitionStorage;
import zalbevio.PortfolioSlice;
import zalbevio.PortfolioSortOption;
import zalbevio.ZalbeVio;
import zalbevio.ZalbeVioType;

/**
 * Partitioned portfolio controller. Subscribes the current account's portfolio together with its
 * partition tree and keeps the partition rows: one section row per root partition, one subsection
 * row per child partition, and the positions under the partition that holds them (the positions
 * holder). Portfolio callbacks arrive through {@link PortfolioListener} and are applied on the UI
 * thread by the *Task classes; while a row expand/collapse animation runs they are queued as
 * {@link PendingRunnable}s and replayed when it ends.
 */
public class CymeRexLogic extends PortfolioLogicBase {
    public static final BaseLogger LOG = new BaseLogger("CymeRexLogic");
    /** Group name sent when no positions holder is known. */
    public static final String DEFAULT_PORTFOLIO_KEY = "DFLT";

    public final CymeRexTableModel tableModel;
    public final PortfolioListener listener = new PortfolioListener(this);
    public final List<PendingRunnable> pending = new ArrayList<>();
    /** Section rows of the current partition tree, in tree order. */
    public List<CymeRexRow.SectionRow> sections = new ArrayList<>();
    /** Positions of a portfolio without partitions (shown as plain rows). */
    public List<CymeRexRow.PositionData> loosePositions = new ArrayList<>();
    /** Expanded state by partition row id, kept across tree rebuilds. */
    public final Map<String, Boolean> expandedState = new HashMap<>();

    public ZalbeVioType portfolioType;
    public final int flags;
    public int viewportHeight;
    public Account account;
    public ZalbeVio portfolio;
    public PortfolioSortOption sortOption;
    public boolean multipleAccounts;
    public boolean showAggregateColumns;
    public boolean assetsNoGroup;
    public String expandedRowKey;
    public boolean snapshotReceived;
    public boolean animationRunning;
    public boolean pendingExpand;

    /**
     * Drops the current subscription on an account switch and subscribes the new account's
     * portfolio from the top while the table is attached.
     */
    public final AccountListener accountListener = new AccountListener() {
        @Override
        public void accountSelected(final Account selected) {
            tableModel.runOnUi(new Runnable() {
                @Override
                public void run() {
                    unsubscribeData(false);
                    if (tableModel.getListener() != null) {
                        viewportPosition = 0;
                        scheduleSubscribeData(false);
                    }
                }

                @Override
                public String toString() {
                    return "CymeRexLogic.accountSelected";
                }
            });
        }
    };

    /**
     * @param portfolioType code of the portfolio type (ZalbeVioType ordinal); an unknown code gives
     *                      the common portfolio
     * @param flags         table flags of the creating adapter
     */
    public CymeRexLogic(CymeRexTableModel tableModel, int portfolioType, int flags) {
        this.tableModel = tableModel;
        ZalbeVioType[] types = ZalbeVioType.values();
        this.portfolioType = portfolioType >= 0 && portfolioType < types.length ? types[portfolioType] : ZalbeVioType.COMMON;
        this.flags = flags;
        this.viewportHeight = 1;
        AppConfig config = AppConfig.instance;
        this.sortOption = config.getPorfolioSorting();
        this.multipleAccounts = config.getPorfolioSortingAscending();
        this.showAggregateColumns = config.getPortfolioSortingAbs();
    }

    // region [[static helpers used by the tasks and the sibling logic]]

    public static BaseLogger getLogger() {
        return LOG;
    }

    /** The positions holder type named in the subscription parameters (the portfolio message type). */
    public static String getPortfolioHolderType() {
        return ZalbeVioType.COMMON.code();
    }

    /** Partition feature flags: "ro" with read-only partitions, "ia" with interactive advisors. */
    public static String buildFeatureFlags() {
        TagSet tags = new TagSet();
        if (AllowedFeatures.isReadonlyPartitionEnabled()) {
            tags.add("ro");
        }
        if (AllowedFeatures.isInteractiveAdvisorsEnabled()) {
            tags.add("ia");
        }
        return tags.join();
    }

    /**
     * The partition subscription parameters: group 1 the partition tree, group 2 the positions
     * holder with its value columns, each with the feature flags, e.g. "1,:ro;2,PF:mv:fupl:uplp:ro".
     */
    public static String buildSubscriptionParams() {
        boolean readonly = AllowedFeatures.isReadonlyPartitionEnabled();
        boolean interactiveAdvisor = AllowedFeatures.isInteractiveAdvisorsEnabled();
        String features = (readonly ? ":ro" : "") + (interactiveAdvisor ? ":ia" : "");
        return "1," + features + ";2," + getPortfolioHolderType() + ":mv:fupl:uplp" + features;
    }

    /** Caption of the value column: position value, or market value. */
    public static String getPortfolioLabel(boolean positionValue) {
        return AndroidResources.getString(positionValue ? StringIds2.positionValue : StringIds2.MARKET_VALUE_TITLE);
    }

    public static boolean checkAnimationPending(CymeRexLogic logic, String where) {
        boolean busy = logic.isAnimationOrPending();
        if (busy && Control.isGlobalPaused()) {
            LOG.warning(where + " delayed: animationRunning=" + logic.animationRunning + "; pendingExpand=" + logic.pendingExpand);
        }
        return busy;
    }

    public static void addPending(CymeRexLogic logic, PendingRunnable task) {
        logic.pending.add(task);
    }

    /** Drops the queued updates whose mask shares a bit with the given one. */
    public static void dispatchRemovePending(CymeRexLogic logic, int mask) {
        for (Iterator<PendingRunnable> it = logic.pending.iterator(); it.hasNext(); ) {
            if ((it.next().getMask() & mask) != 0) {
                it.remove();
            }
        }
    }

    public static boolean isAnimationRunning(CymeRexLogic logic) {
        return logic.animationRunning;
    }

    public static void setAnimationRunning(CymeRexLogic logic, boolean running) {
        logic.animationRunning = running;
    }

    public static boolean isPendingExpand(CymeRexLogic logic) {
        return logic.pendingExpand;
    }

    public static void setPendingExpand(CymeRexLogic logic, boolean pending) {
        logic.pendingExpand = pending;
    }

    public static RowTable getTable(CymeRexLogic logic) {
        return new RowTable(logic.tableModel);
    }

    public static void dispatchPortfolioUpdate(CymeRexLogic logic, ZalbeVio portfolio, Position[] positions, int viewportPosition, boolean onPartitionTree) {
        if (logic.isCurrent(portfolio)) {
            logic.applyPortfolio(positions, viewportPosition, onPartitionTree);
        }
    }

    public static void dispatchPositionUpdate(CymeRexLogic logic, ZalbeVio portfolio, Position position, int index) {
        if (logic.isCurrent(portfolio)) {
            logic.applyPositionChange(position, index);
        }
    }

    public static void dispatchPositionAdd(CymeRexLogic logic, ZalbeVio portfolio, Position position, int index) {
        if (logic.isCurrent(portfolio)) {
            logic.applyPositionAdd(position, index);
        }
    }

    public static void dispatchPositionDelete(CymeRexLogic logic, ZalbeVio portfolio, int index) {
        if (logic.isCurrent(portfolio)) {
            logic.applyPositionDelete(index);
        }
    }

    public static void dispatchMultiplePositions(CymeRexLogic logic, ZalbeVio portfolio, PortfolioSlice update) {
        if (logic.isCurrent(portfolio)) {
            for (int i = 0, n = update.size(); i < n; i++) {
                logic.updateHolderPosition(update.getPosition(i), update.getIndex(i));
            }
            logic.publishRows();
        }
    }

    public static void dispatchPartitionUpdate(CymeRexLogic logic, ZalbeVio portfolio, Partition partition) {
        if (logic.isCurrent(portfolio)) {
            logic.applyPartitionChange(partition);
        }
    }

    /** Scrolls the table to the row of the found symbol (a position index of the holder). */
    public static void dispatchSymbolSearch(CymeRexLogic logic, ZalbeVio portfolio, Integer symbolIndex) {
        if (logic.isCurrent(portfolio) && symbolIndex != null) {
            int row = logic.rowOfHolderPosition(symbolIndex);
            if (row >= 0) {
                logic.tableModel.notifyItem(row);
            }
        }
    }
    // endregion

    // region [[subscription]]

    public Control getPortfolioControl() {
        return Control.getInstance();
    }

    /** The group name of the subscription: the current positions holder, else the default key. */
    public String getPortfolioKeyOrDefault(PartitionStorage ps) {
        String holder = ps == null ? null : ps.getPositionsHolderId();
        return CoreUtils.isNotEmpty(holder) ? holder : DEFAULT_PORTFOLIO_KEY;
    }

    public String getSubscriptionParams() {
        return buildSubscriptionParams();
    }

    public String getFeatureFlagsString() {
        return buildFeatureFlags();
    }

    /** Flags of an expanded row key: holder type, value columns, features. */
    public String getDefaultFlags() {
        TagSet tags = new TagSet();
        tags.add(getPortfolioHolderType());
        tags.add("mv");
        tags.add("fupl");
        tags.add("uplp");
        if (AllowedFeatures.isReadonlyPartitionEnabled()) {
            tags.add("ro");
        }
        if (AllowedFeatures.isInteractiveAdvisorsEnabled()) {
            tags.add("ia");
        }
        return tags.join();
    }

    /** The expanded row key (the filter row) with its flags, or null when none is set. */
    public String buildExpandedRowKeys() {
        if (CoreUtils.isEmpty(expandedRowKey)) {
            return null;
        }
        return expandedRowKey + FixUtils.recordSeparator + getDefaultFlags() + FixUtils.groupSeparator;
    }

    public void setExpandedRowKey(String key) {
        if (!CoreUtils.stringsEqual(expandedRowKey, key)) {
            expandedRowKey = key;
            if (isActive()) {
                resubscribe(false);
            }
        }
    }

    public void requestSubscribe() {
        scheduleSubscribeData(false);
    }

    public void requestUnsubscribe() {
        unsubscribeData(true);
    }

    /** Subscribes on the UI thread; the account listener is registered unless subscribing after background. */
    public void scheduleSubscribeData(final boolean afterBackground) {
        tableModel.runOnUi(new Runnable() {
            @Override
            public void run() {
                subscribeDataUI(!afterBackground);
            }

            @Override
            public String toString() {
                return "CymeRexLogic.subscribeData";
            }
        });
    }

    private void subscribeDataUI(boolean addAccountListener) {
        tableModel.setState(ListState.LOADING, null);
        snapshotReceived = false;
        Control control = getPortfolioControl();
        account = control.getCurrentAccount();
        if (account == null) {
            LOG.warning("subscribeDataUI ignored - no account");
            return;
        }
        if (addAccountListener) {
            control.addAccountListener(accountListener);
        }
        portfolio = control.getOrCreatePortfolio(account, portfolioType);
        portfolio.addListener(listener);
        lastRequestedViewportPosition = viewportPosition;
        ZalbeVioLogic.updatePortfolio(portfolio, getColumns(), viewportHeight, viewportPosition, sortOption,
                multipleAccounts, showAggregateColumns, null, null,
                buildExpandedRowKeys(), getSubscriptionParams(), getPortfolioKeyOrDefault(control.getPortfolioState()),
                null, getFlagsString(), AppConfig.instance.getComboPositionsEnabled());
    }

    public void unsubscribeData(boolean scheduled) {
        if (scheduled) {
            getPortfolioControl().removeAccountListener(accountListener);
        }
        if (portfolio != null) {
            portfolio.removeListener(listener);
        }
        portfolio = null;
        account = null;
        snapshotReceived = false;
        pending.clear();
    }

    /** Drops and subscribes again (from the top when asked). */
    public void resubscribe(boolean fromTop) {
        unsubscribeData(false);
        if (fromTop) {
            viewportPosition = 0;
        }
        scheduleSubscribeData(true);
    }

    public void requestReload() {
        resubscribe(true);
    }

    /** Forgets the current positions holder (the partition state is the Control's). */
    public void clearCurrentPortfolio() {
        PartitionStorage ps = getPortfolioControl().getPortfolioState();
        if (ps != null) {
            ps.setPositionsHolderId(null);
        }
    }

    /** The table is gone: unsubscribes and drops the rows and the queued updates. */
    public void cleanup() {
        unsubscribeData(true);
        clearCurrentPortfolio();
        animationRunning = false;
        pendingExpand = false;
        sections = new ArrayList<>();
        loosePositions = new ArrayList<>();
    }

    public boolean isSnapshotReceived() {
        return snapshotReceived;
    }

    /** Shows the rows of the last snapshot again (queued updates dropped, no animation state). */
    public void resetSnapshot() {
        pending.clear();
        animationRunning = false;
        pendingExpand = false;
        if (snapshotReceived) {
            publishRows();
        }
    }

    /** Whether the table's sort is on (a sort option chosen): a pull then re-sorts it (CymeRexFragment's refresher). */
    public boolean isSortRefreshed() {
        return sortOption != null;
    }

    public void updatePortfolioParams(PortfolioSortOption sortingType, boolean multipleAccounts, boolean showAggregateColumns, boolean isAssetsNoGroup) {
        this.sortOption = sortingType;
        this.multipleAccounts = multipleAccounts;
        this.showAggregateColumns = showAggregateColumns;
        this.assetsNoGroup = isAssetsNoGroup;
        columns = buildColumns();
        if (portfolio != null) {
            snapshotReceived = false;
            viewportPosition = 0;
            portfolio.requestSort(sortingType, multipleAccounts, showAggregateColumns);
        }
    }

    public void setPortfolioType(ZalbeVioType type) {
        if (type != null && type != portfolioType) {
            portfolioType = type;
            if (isActive()) {
                resubscribe(true);
            }
        }
    }

    /** Searches the positions for the text (the server scrolls to it through symbolSearch). */
    public void sendPendingPartitionRequest(String searchText) {
        if (portfolio != null && snapshotReceived) {
            portfolio.requestSearch(viewportPosition, searchText);
        }
    }

    /** The visible window moved: rowCount rows from position; forced moves are always sent. */
    public void onViewportPositionChanged(int rowCount, int position, boolean force) {
        if (rowCount > 0) {
            viewportHeight = rowCount;
        }
        if (!force && position == viewportPosition) {
            return;
        }
        viewportPosition = position;
        viewportEndPosition = position + viewportHeight - 1;
        if (portfolio != null) {
            portfolio.requestMoveViewport(position, force);
        }
    }

    public boolean isAnimationOrPending() {
        return animationRunning || pendingExpand;
    }

    @Override
    public Collection getRows() {
        return BaseLayoutManager.getCymeRexLayout().getColumnIds();
    }

    @Override
    public void refresh() {
        resubscribe(false);
    }

    @Override
    public boolean isActive() {
        return account != null;
    }

    public final boolean isCurrent(ZalbeVio source) {
        return source != null && source == portfolio;
    }
    // endregion

    // region [[applying updates (UI thread)]]

    public void applyPortfolio(Position[] positions, int newViewportPosition, boolean onPartitionTree) {
        buildSections();
        if (!onPartitionTree) {
            List<CymeRexRow.PositionData> data = new ArrayList<>(positions.length);
            for (Position position : positions) {
                data.add(new CymeRexRow.PositionData(position));
            }
            CymeRexRow.GroupRow holder = findHolder();
            if (holder != null) {
                holder.setLoading(false);
                holder.setChildren(data);
                loosePositions = new ArrayList<>();
            } else {
                loosePositions = data;
            }
            viewportPosition = newViewportPosition;
            snapshotReceived = true;
        }
        publishRows();
    }

    public void applyPositionChange(Position position, int index) {
        updateHolderPosition(position, index);
        int row = rowOfHolderPosition(index);
        if (row >= 0) {
            tableModel.refreshRow(row);
        }
    }

    public final void updateHolderPosition(Position position, int index) {
        List children = holderPositions();
        if (children != null && index >= 0 && index < children.size()) {
            ((CymeRexRow.PositionData) children.get(index)).setPosition(position);
        }
    }

    public void applyPositionAdd(Position position, int index) {
        CymeRexRow.PositionData data = new CymeRexRow.PositionData(position);
        CymeRexRow.GroupRow holder = findHolder();
        if (holder != null) {
            int size = holder.getChildren() == null ? 0 : holder.getChildren().size();
            if (index >= 0 && index <= size) {
                holder.addChild(data, index);
            }
        } else if (index >= 0 && index <= loosePositions.size()) {
            loosePositions.add(index, data);
        }
        publishRows();
    }

    public void applyPositionDelete(int index) {
        CymeRexRow.GroupRow holder = findHolder();
        if (holder != null) {
            List children = holder.getChildren();
            if (children != null && index >= 0 && index < children.size()) {
                holder.removeChild(index);
            }
        } else if (index >= 0 && index < loosePositions.size()) {
            loosePositions.remove(index);
        }
        publishRows();
    }

    public void applyPartitionChange(Partition partition) {
        CymeRexRow.GroupRow group = findGroup(partition.getRowId());
        if (group != null) {
            group.applyPartition(partition);
            publishRows();
        }
    }

    /** Rebuilds the section/subsection rows from the partition tree, keeping expanded states and positions. */
    public final void buildSections() {
        PartitionStorage storage = getPortfolioControl().getPortfolioState();
        List roots = storage == null ? null : storage.getRows();
        String holderId = storage == null ? null : storage.getPositionsHolderId();
        List<CymeRexRow.SectionRow> newSections = new ArrayList<>();
        if (roots != null) {
            for (int i = 0; i < roots.size(); i++) {
                Partition root = (Partition) roots.get(i);
                CymeRexRow.SectionRow section = new CymeRexRow.SectionRow(new PartitionInfo(root, i, 0, holderId), null) { };
                List<CymeRexRow.SubsectionRow> subsections = new ArrayList<>();
                List children = root.getChildren();
                if (children != null) {
                    for (int j = 0; j < children.size(); j++) {
                        Partition child = (Partition) children.get(j);
                        CymeRexRow.SubsectionRow subsection = new CymeRexRow.SubsectionRow(new PartitionInfo(child, j, 1, holderId)) { };
                        keepState(subsection);
                        subsections.add(subsection);
                    }
                }
                section.setRows(subsections);
                keepState(section);
                newSections.add(section);
            }
        }
        sections = newSections;
    }

    /** Carries the expanded state and the positions of the same partition over from the previous tree. */
    private void keepState(CymeRexRow.GroupRow row) {
        Boolean expanded = expandedState.get(row.getName());
        if (expanded != null) {
            row.setExpanded(expanded);
        }
        CymeRexRow.GroupRow old = findGroup(row.getName());
        if (old != null && old.getChildren() != null) {
            row.setChildren(old.getChildren());
        }
    }

    public final CymeRexRow.GroupRow findGroup(String rowId) {
        for (CymeRexRow.SectionRow section : sections) {
            if (CoreUtils.stringsEqual(section.getName(), rowId)) {
                return section;
            }
            for (CymeRexRow.SubsectionRow subsection : (List<CymeRexRow.SubsectionRow>) section.getRows()) {
                if (CoreUtils.stringsEqual(subsection.getName(), rowId)) {
                    return subsection;
                }
            }
        }
        return null;
    }

    /** The group holding the positions: the positions holder partition, else the first section. */
    public final CymeRexRow.GroupRow findHolder() {
        PartitionStorage storage = getPortfolioControl().getPortfolioState();
        CymeRexRow.GroupRow holder = storage == null ? null : findGroup(storage.getPositionsHolderId());
        return holder == null && !sections.isEmpty() ? sections.get(0) : holder;
    }

    private List holderPositions() {
        CymeRexRow.GroupRow holder = findHolder();
        return holder != null ? holder.getChildren() : loosePositions;
    }

    /** Table row of the holder's position at index, or -1 when it is not shown. */
    public final int rowOfHolderPosition(int index) {
        List children = holderPositions();
        if (children == null || index < 0 || index >= children.size()) {
            return -1;
        }
        Object data = children.get(index);
        ItemVector items = tableModel.getItems();
        for (int i = 0, n = items.size(); i < n; i++) {
            CymeRexRow row = (CymeRexRow) items.getItem(i);
            if (row.getData() == data) {
                return i;
            }
        }
        return -1;
    }

    /** The visible rows: each section, and under an expanded one its subsections and positions. */
    public final List<CymeRexRow> buildVisibleRows() {
        List<CymeRexRow> rows = new ArrayList<>();
        for (CymeRexRow.PositionData data : loosePositions) {
            rows.add(new CymeRexRow(data));
        }
        for (CymeRexRow.SectionRow section : sections) {
            rows.add(new CymeRexRow(section));
            if (section.isExpanded()) {
                for (CymeRexRow.SubsectionRow subsection : (List<CymeRexRow.SubsectionRow>) section.getRows()) {
                    rows.add(new CymeRexRow(subsection));
                    if (subsection.isExpanded()) {
                        addPositionRows(rows, subsection);
                    }
                }
                addPositionRows(rows, section);
            }
        }
        return rows;
    }

    private static void addPositionRows(List<CymeRexRow> rows, CymeRexRow.GroupRow group) {
        List children = group.getChildren();
        if (children != null) {
            for (CymeRexRow.PositionData data : (List<CymeRexRow.PositionData>) children) {
                rows.add(new CymeRexRow(data));
            }
        }
    }

    /** Puts the visible rows into the table. */
    public final void publishRows() {
        List<CymeRexRow> rows = buildVisibleRows();
        ItemVector items = tableModel.getItems();
        items.removeAllElements();
        items.addAll(rows);
        tableModel.setState(rows.isEmpty() ? ListState.EMPTY : ListState.LOADED, null);
        tableModel.refreshAll();
    }
    // endregion

    // region [[row clicks, expand/collapse]]

    /** A click on a row: section and subsection rows expand or collapse, other rows do nothing here. */
    public void onItemClick(int index, CymeRexRow row, PartitionedRowsAnimation animation, boolean bySelection) {
        CymeRexRowType type = row.getRowType();
        if (type == CymeRexRowType.SUBSECTION) {
            onSubsectionClick(index, row, animation, bySelection);
        } else if (type == CymeRexRowType.SECTION) {
            toggleGroup(row.getSection(), animation);
        }
        ItemVector items = tableModel.getItems();
        if (animation != null && index >= 0 && index < items.size()) {
            animation.setTargetRow((CymeRexRow) items.getItem(index));
        }
    }

    /** Hook for subclasses opening special partitions; by default the subsection expands or collapses. */
    public void onSubsectionClick(int tableScroll, CymeRexRow row, PartitionedRowsAnimation animation, boolean bySelection) {
        toggleSubsection(tableScroll, row, animation, bySelection);
    }

    /**
     * Expands or collapses the subsection; expanding a subsection that is not the positions holder
     * asks the server to make it the holder (its positions arrive with the next portfolio update).
     */
    public void toggleSubsection(int tableScroll, CymeRexRow row, PartitionedRowsAnimation animation, boolean bySelection) {
        CymeRexRow.SubsectionRow subsection = row.getSubsection();
        PartitionStorage storage = getPortfolioControl().getPortfolioState();
        String holderId = storage == null ? null : storage.getPositionsHolderId();
        String rowId = subsection.getName();
        if (portfolio != null) {
            if (subsection.isExpanded()) {
                portfolio.requestPartitionExpandCollapse(null, rowId);
            } else if (!CoreUtils.stringsEqual(holderId, rowId)) {
                subsection.setLoading(true);
                portfolio.requestPartitionExpandCollapse(rowId, holderId);
            }
        }
        toggleGroup(subsection, animation);
    }

    /** Collapses the section or subsection shown at the table row (no animation). */
    public void collapsePartition(int index) {
        ItemVector items = tableModel.getItems();
        if (index < 0 || index >= items.size()) {
            return;
        }
        CymeRexRow.GroupRow group = ((CymeRexRow) items.getItem(index)).getGroup();
        if (group != null && group.isExpanded()) {
            if (group instanceof CymeRexRow.SubsectionRow && portfolio != null) {
                portfolio.requestPartitionExpandCollapse(null, group.getName());
            }
            setExpanded(group, false);
            publishRows();
        }
    }

    private void setExpanded(CymeRexRow.GroupRow group, boolean expanded) {
        group.setExpanded(expanded);
        expandedState.put(group.getName(), expanded);
    }

    /**
     * Expanding shows the new rows at once and animates them in; collapsing animates the rows out
     * and removes them when the animation ends. Queued updates run after the animation.
     */
    public final void toggleGroup(final CymeRexRow.GroupRow group, final PartitionedRowsAnimation animation) {
        final boolean expand = !group.isExpanded();
        if (animation == null) {
            setExpanded(group, expand);
            publishRows();
            return;
        }
        // the group's own rows are the ones animated: in while expanding, out while collapsing
        setExpanded(group, false);
        List<CymeRexRow> closed = buildVisibleRows();
        setExpanded(group, true);
        publishRows();
        ItemVector items = tableModel.getItems();
        for (int i = 0, n = items.size(); i < n; i++) {
            CymeRexRow row = (CymeRexRow) items.getItem(i);
            if (!containsRow(closed, row)) {
                animation.addRow(row);
            }
        }
        setExpanded(group, expand);
        animation.forward = expand;
        animationRunning = animation.hasRows();
        pendingExpand = expand && animationRunning;
        animation.addFinishCallback(new Runnable() {
            @Override
            public void run() {
                animationRunning = false;
                pendingExpand = false;
                if (!expand) {
                    publishRows();
                }
                runPending();
            }
        });
    }

    private static boolean containsRow(List<CymeRexRow> rows, CymeRexRow row) {
        for (CymeRexRow r : rows) {
            if (CoreUtils.stringsEqual(r.getRowId(), row.getRowId()) && r.getRowType() == row.getRowType()) {
                return true;
            }
        }
        return false;
    }

    /** Replays the updates queued during the animation, in arrival order. */
    public final void runPending() {
        List<PendingRunnable> queued = new ArrayList<>(pending);
        pending.clear();
        for (PendingRunnable task : queued) {
            task.run();
        }
    }
    // endregion

    /**
     * Portfolio callbacks of the subscribed ZalbeVio: each one is posted to the UI thread as its
     * task (which queues itself while an animation runs).
     */
    public static class PortfolioListener implements zalbevio.PortfolioListener {
        public final CymeRexLogic logic;

        public PortfolioListener(CymeRexLogic logic) {
            this.logic = logic;
        }

        private void post(Runnable task) {
            logic.tableModel.runOnUi(task);
        }

        @Override
        public void onPortfolio(ZalbeVio source, Position[] initialData, int viewportStart, boolean partitionTreeOnly) {
            post(new PortfolioUpdateTask(this, partitionTreeOnly, initialData, viewportStart, source));
        }

        @Override
        public void onPositionsChanged(ZalbeVio source, PortfolioSlice update) {
            post(new PositionsChangedTask(this, source, update));
        }

        @Override
        public void onPositionChanged(ZalbeVio source, Position position, int row) {
            post(new PositionChangedTask(this, source, position, row));
        }

        @Override
        public void onPositionRemoved(ZalbeVio source, int row) {
            post(new PositionRemovedTask(this, row, source));
        }

        @Override
        public void onPositionAdded(ZalbeVio source, Position position, int row) {
            post(new PositionAddedTask(this, row, source, position));
        }

        @Override
        public void symbolSearch(ZalbeVio source, Integer symbolIndex) {
            post(new SymbolSearchTask(this, source, symbolIndex));
        }

        @Override
        public void onPartitionChanged(ZalbeVio source, Partition partition) {
            post(new PartitionChangedTask(this, source, partition));
        }

        @Override
        public void onVisibilityChanged(ZalbeVio source, boolean visible) {
            logic.tableModel.setLoading(!visible);
        }

        @Override
        public void fail(final String message, final boolean recoverable) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (!recoverable) {
                        logic.tableModel.setState(ListState.ERROR, message);
                        logic.tableModel.refreshAll();
                    } else {
                        MessageUtils.logError("CymeRexLogic.fail: " + message);
                    }
                }
            });
        }
    }

    /** An update queued while a row animation runs; the mask groups the kinds dropped together. */
    public abstract static class PendingRunnable implements Runnable {
        public int getMask() {
            return 0;
        }
    }

    /** The logic's view of its table rows. */
    public static class RowTable {
        public final RecordTableModel table;

        public RowTable(RecordTableModel table) {
            this.table = table;
        }

        public int getRowCount() {
            return table.getCount();
        }
    }

    /**
     * Section/subsection info over a partition: name = row id, title = settings name (else raw
     * name), subtitle = display value, initially expanded when it is or contains the positions
     * holder.
     */
    public static class PartitionInfo implements CymeRexRow.SectionRow.SectionInfo, CymeRexRow.SubsectionRow.SubsectionInfo {
        public Partition partition;
        public final int index;
        public final int level;
        public final boolean holdsPositions;

        public PartitionInfo(Partition partition, int index, int level, String holderId) {
            this.partition = partition;
            this.index = index;
            this.level = level;
            boolean holds = CoreUtils.isNotEmpty(holderId) && CoreUtils.stringsEqual(partition.getRowId(), holderId);
            List children = partition.getChildren();
            if (!holds && children != null && CoreUtils.isNotEmpty(holderId)) {
                for (Partition child : (List<Partition>) children) {
                    holds |= CoreUtils.stringsEqual(child.getRowId(), holderId);
                }
            }
            this.holdsPositions = holds;
        }

        @Override public String getName() { return partition.getRowId(); }

        @Override public int getIndex() { return index; }

        @Override public boolean isSelectable() { return holdsPositions; }

        @Override public boolean isRoot() { return CoreUtils.isEmpty(partition.getParentId()); }

        @Override public boolean isOpen() { return holdsPositions; }

        @Override public boolean getType() { return partition.getSettings().isAccountSelected(); }

        @Override public String getStyleName() { return partition.getTagName(); }

        @Override public String getSubtitle() { return partition.getDisplayValue(); }

        @Override public String title() {
            String name = partition.getSettingsName();
            return CoreUtils.isNotEmpty(name) ? name : partition.getRawName();
        }

        @Override public String getCaption() { return partition.getRawName(); }

        @Override public void applyPartition(Partition update) { partition.addAllFrom(update); }

        @Override public int getLevel() { return level; }

        @Override public boolean isExpandable() { return true; }

        @Override public String getLabel() { return partition.getRawName(); }

        @Override public PartitionColumns getStyle() { return new PartitionColumns(partition); }

        @Override public String getCode() { return partition.getPartitionKey(); }

        @Override public String getHeading() { return partition.getSymbol(); }

        @Override public Partition getPartition() { return partition; }
    }
}
