/*
 * Holds the column sets of one table layout and derives the lists the table displays. Base,
 * default and extra columns are merged into allColumns, which non-trading layouts display as is.
 * Trading layouts and the market data panel instead load default column ids from the
 * WebAppColumnsDescriptorWrapper, or migrate the legacy defaults when none are found.
 * reorderColumns then puts pinned columns first, the rest next and the extra columns last. Each
 * rebuild or reorder raises version, so readers can tell when the assignments changed.
 */
package app.shared.ui.table;

import column.WebAppColumnsDescriptorWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.shared.columnchooser.WebAppColumn;
import app.config.AppServices;
import text.CoreUtils;
import utils.MessageUtils;

/**
 * Holds meta data about a single Trading Page Screen Layout
 */
public class ColumnLayout {

    /**
     * Null for the single-argument constructor; trading layouts replace it with the type name,
     * while the market data panel keeps the id it was given.
     */
    public String id = null;
    public final LayoutType type;

    /** current selected/assigned columns for this Layout */
    public List defaultColumns;
    public List allColumns;
    public final List extraColumns;
    public final List baseColumns;

    /**
     * Filled by setColumns; after reorderColumns it holds only the unpinned columns, because
     * pinned ones move to pinnedColumns.
     */
    public List columns = new ArrayList();
    /**
     * Display order for trading layouts and the market data panel: pinned, then unpinned, then
     * extra columns.
     */
    public List orderedColumns = new ArrayList();
    public List pinnedColumns = new ArrayList();
    public List hiddenColumns = new ArrayList();

    public int version;

    /**
     * Default layout with no base or extra columns, so allColumns is just a copy of the given
     * defaults.
     */
    public ColumnLayout(List defaults) {
        type = LayoutType.DEFAULT;
        baseColumns = null;
        initColumns(defaults);
        extraColumns = null;
    }

    public ColumnLayout(String id, LayoutType type,
                 Column baseColumn, List defaultColumns, List extraColumns) {
        this(id, type, singletonList(baseColumn), defaultColumns, extraColumns);
    }

    /**
     * Returns a mutable ArrayList rather than an immutable singleton, so removeColumn can later
     * remove the base column.
     */
    public static List singletonList(Column column) {
        final List list = new ArrayList();
        list.add(column);
        return list;
    }


    public ColumnLayout(String id, LayoutType type,
                 List baseColumns, List defaultColumns, List extraColumns) {
        this.id = id;
        this.type = type;
        this.baseColumns = baseColumns;
        this.extraColumns = extraColumns;
        initColumns(defaultColumns);

        // Trading layouts look up defaults by type name, e.g. "WATCHLIST"; the market data panel
        // looks up its md columns by its own id.
        if (isTradingLayout() || isMarketDataPanel()) {
            WebAppColumnsDescriptorWrapper wrapper = WebAppColumnsDescriptorWrapper.getInstance();
            if (!isMarketDataPanel()) {
                id = type.getName();
            }
            List defaultIds = null;
            if (wrapper != null) {
                defaultIds = isMarketDataPanel()?
                        wrapper.getMdColumns(id): wrapper.getDefaultColumns(id);
            }
            // without default columns for PARTITIONED_PORTFOLIO fall back to the PORTFOLIO defaults
            if (wrapper != null && MessageUtils.isEmptyCollection(defaultIds) &&
                    CoreUtils.stringsEqual(id, "PARTITIONED_PORTFOLIO")) {
                defaultIds = wrapper.getDefaultColumns("PORTFOLIO");
            }

            List cols = null;
            // Ids the descriptor lacks are dropped by createWebAppColumns; with no ids at all, the
            // legacy defaults plus the base columns are migrated instead.
            if (!MessageUtils.isEmptyCollection(defaultIds)) {
                cols = createWebAppColumns(defaultIds);
                MessageUtils.logInfo(String.format("WebAppColumnsChooser-Layout: default columnIds for %s 'layout' %s", id, cols));
            } else {
                cols = migrateDefault(defaultColumns);
                MessageUtils.logError(String.format("WebAppColumnsChooser-Layout: no default columnIds for %s 'layout' migrated legacy default layout.", id));
            }
            setColumns(cols);
        }
    }

    /**
     * Null gives null; otherwise a new mutable list in array order.
     */
    public static List toList(Column[] a) {
        if (a == null) {
            return null;
        }
        final List list = new ArrayList(a.length);
        Collections.addAll(list, a);
        return list;
    }

    public int getVersion() {
        return version;
    }

    public List getColumns() {
        return columns;
    }

    public List getDefaultColumns() {
        return defaultColumns;
    }

    /** version will increase as column assignments change */
    public void incrementVersion() {
        version++;
    }

    public boolean isTradingLayout() {
        final String s = type.getName();
        // Seven type names count as trading layouts; the market data panel is not among them, so
        // methods that test only isTradingLayout treat it like a legacy layout.
        return CoreUtils.stringsEqual("ORDERS", s) ||
                CoreUtils.stringsEqual("TRADES", s) ||
                CoreUtils.stringsEqual("WATCHLIST", s) ||
                CoreUtils.stringsEqual("PORTFOLIO", s) ||
                CoreUtils.stringsEqual("PARTITIONED_PORTFOLIO", s) ||
                CoreUtils.stringsEqual("OPTION_EXERCISE", s) ||
                CoreUtils.stringsEqual("OPTION_CHAIN", s);
    }

    public final boolean isMarketDataPanel() {
        return CoreUtils.stringsEqual("MARKET_DATA_PANEL", type.getName());
    }

    /**
     * Creates a web app column for each given column id that is found in the descriptor file.
     * @param columnIds the column ids
     * @return the created columns
     */
    public final List createWebAppColumns(List columnIds) {
        final List newDefaults = new ArrayList();
        // Each id in the list must be a String.
        for (String columnId : (List<String>) columnIds) {
            final boolean hasField = WebAppColumnsDescriptorWrapper.hasFieldId(columnId);
            if (hasField) {
                newDefaults.add(new WebAppColumn(columnId, type));
            } else {
                MessageUtils.logError(String.format("Layout.createWebAppColumns: failed to create column with id '%s' since no ID found in descriptor file", columnId));
            }
        }
        return newDefaults;
    }

    /**
     * Migrates the legacy default columns, together with the base columns, to web app columns.
     * @return the migrated columns
     */
    public final List migrateDefault(List defaultColumns) {
        // Copies the argument so appending the base columns leaves the caller's list unchanged.
        final List migrate = new ArrayList(defaultColumns);

        // migrate the 'default' columns already assigned to those in baseColumnList
        migrate.addAll(baseColumns);
        final List webAppColumns = BaseLayoutManager.migrateLegacyColumns(migrate, type);
        MessageUtils.logWithFlag(String.format("WebAppColumnsChooser-Layout: migrated default %s to %s", defaultColumns, webAppColumns), true);
        return webAppColumns;
    }

    public final Column findColumn(List list, String id) {
        // Returns null when the list has no items, otherwise the first column whose description or
        // key equals id, or null if none does.
        return !MessageUtils.hasItems(list) ? null :
              (Column) list.stream().
                        filter(c -> matchesColumn(id, (Column) c)).
                        findFirst().
                        orElse(null);
    }
    public static boolean matchesColumn(String id, Column column) {
        return CoreUtils.stringsEqual(column.getColumnDescription(), id) || CoreUtils.stringsEqual(column.getKey(), id);
    }

    public List getPinnedColumns() { return pinnedColumns; }

    public List getDisplayColumns() {
        // Trading layouts and the market data panel display the reordered list; all other layouts
        // display base, default and extra columns in that order.
        return (isTradingLayout() || isMarketDataPanel()) ? orderedColumns : allColumns;
    }
    public List getDisplayDefaults() {
        return isTradingLayout() ? columns : defaultColumns;
    }

    public List getRootColumns() {
        return isTradingLayout() ? pinnedColumns : baseColumns;
    }

    public List getBaseColumns() {
        return baseColumns;
    }
    public List getExtraColumns() {
        return isTradingLayout() ? hiddenColumns : extraColumns;
    }

    public Column findColumnById(String id) {
        // Searched in a fixed order (pinned, current, base, extra, default), so an id present in
        // several lists resolves to the first, e.g. a pinned column wins over an extra one.
        Column found = findColumn(pinnedColumns, id);
        if (found != null) return found;
        found  = findColumn(columns, id);
        if (found != null) return found;
        found  = findColumn(baseColumns, id);
        if (found != null) return found;
        found  = findColumn(extraColumns, id);
        if (found != null) return found;
        return findColumn(defaultColumns, id);
    }

    public List getPinnedIds() {
        final List alwaysOpenIds = new ArrayList();
        final List cols = getDisplayColumns();
        // Collects every width entry of each WidthsProvider column in display order, skipping the
        // MAX_VALUE marker; unlike getFieldIds, duplicates are kept.
        for (Object c : cols) {
            if ((c instanceof WidthsProvider)) {
                for (Integer key : ((WidthsProvider) c).getWidths()) {
                    if (key != Integer.MAX_VALUE) alwaysOpenIds.add(key);
                }
            }
        }
        return alwaysOpenIds;
    }

    /**
     * The market data field ids the shown columns need (each once, in column order): what every
     * field-bound column (WidthsProvider) lists, without the MAX_VALUE "no field" marker.
     */
    public List<Integer> getFieldIds() {
        // The LinkedHashSet drops repeats but keeps first-seen order: columns listing [7, 3] and
        // [3, 9] give [7, 3, 9].
        final java.util.LinkedHashSet<Integer> ids = new java.util.LinkedHashSet<>();
        for (Object c : getDisplayColumns()) {
            if (c instanceof WidthsProvider) {
                Integer[] fields = ((WidthsProvider) c).getFieldIds();
                if (fields != null) {
                    for (Integer key : fields) {
                        if (key != null && key != Integer.MAX_VALUE) ids.add(key);
                    }
                }
            }
        }
        return new ArrayList<>(ids);
    }

    public List getColumnIds() {
        final List alwaysOpenIds = new ArrayList();
        final List cols = getDisplayColumns();
        for (Object c : cols) {
            // Only WebAppColumn entries count here; duplicates are kept and MAX_VALUE entries
            // skipped.
            if ((c instanceof WebAppColumn)) {
                for (Integer key : ((WebAppColumn) c).getFieldIds()) {
                    if (key != Integer.MAX_VALUE) alwaysOpenIds.add(key);
                }
            }
        }
        return alwaysOpenIds;
    }

    public void resetToDefaults() {
        // With PnL disabled these keys are removed from the base, default and extra lists;
        // allColumns reflects that only after the rebuild below.
        if (!AppServices.instance().isPnlEnabled()) {
            removeColumn("q.rlz.pnl");
            removeColumn("q.urlzd.pnl.perc");

            removeColumn("p.rlz.pnl");
            removeColumn("p.daily.pnl");
            removeColumn("p.urlzd.pnl.perc");

            removeColumn("pp.rlz.pnl");
            removeColumn("pp.daily.pnl");
            removeColumn("pp.urlzd.pnl.perc");
        }
        rebuildAllColumns();
        // rebuildAllColumns already raises version, so a reset raises it by two, e.g. from 5 to 7.
        incrementVersion();
    }

    /**
     * Removes the first column with the given key from the base, default and extra columns.
     * @param id the column key
     */
    public final void removeColumn(String id) {
        // Each list loses at most its first match; breaking right after remove means the iterator
        // is never advanced over a changed list.
        if (baseColumns != null) {
            for (Object o : baseColumns) {
                if (CoreUtils.stringsEqual(((Column) o).getKey(), id)) {
                    baseColumns.remove(o);
                    break;
                }
            }
        }
        if (defaultColumns != null) {
            for (Object o : defaultColumns) {
                if (CoreUtils.stringsEqual(((Column) o).getKey(), id)) {
                    defaultColumns.remove(o);
                    break;
                }
            }
        }
        if (extraColumns != null) {
            for (Object o : extraColumns) {
                if (CoreUtils.stringsEqual(((Column) o).getKey(), id)) {
                    extraColumns.remove(o);
                    break;
                }
            }
        }
    }

    public void setColumns(List columns) {
        // Copies the argument so reorderColumns can remove pinned entries without touching the
        // caller's list.
        this.columns = new ArrayList(columns);
        reorderColumns();
    }

    public final void reorderColumns() {
        this.orderedColumns = new ArrayList();
        this.pinnedColumns = new ArrayList();
        this.hiddenColumns = new ArrayList();

        if (!MessageUtils.isEmptyCollection(columns)) {
            for (Object c : columns) {
                // Every current column is cast to WebAppColumn, so this list must hold only web
                // app columns.
                final WebAppColumn column = ((WebAppColumn)c);
                // Pinned or frozen columns lead: [A pinned, B, C] with extras [X] gives pinned
                // [A], columns [B, C] and ordered [A, B, C, X].
                if (column.isPinned() || column.isFrozen()) pinnedColumns.add(c);
            }
            columns.removeAll(pinnedColumns);
            orderedColumns.addAll(pinnedColumns);
            orderedColumns.addAll(columns);
        }
        if (!MessageUtils.isEmptyCollection(extraColumns)) {
            hiddenColumns.addAll(extraColumns);
            if (! MessageUtils.isEmptyCollection(hiddenColumns)) {
                orderedColumns.addAll(hiddenColumns);
            }
        }
        incrementVersion();
    }

    public void initColumns(List defaultColumns) {
        // A null argument keeps the current defaults, which are still null during construction.
        if (defaultColumns != null)
            this.defaultColumns = new ArrayList(defaultColumns);

        rebuildAllColumns();
    }

    public void rebuildAllColumns() {
        this.allColumns = new ArrayList();
        if (baseColumns != null) allColumns.addAll(baseColumns);
        if (defaultColumns != null) allColumns.addAll(defaultColumns);
        if (extraColumns != null) allColumns.addAll(extraColumns);
        incrementVersion();
    }

    public String getId() {
        return id;
    }
    public LayoutType getType() {
        return type;
    }

    @Override
    public String toString() {
        // allColumns is never null here, since every constructor builds it through initColumns.
        return "Layout[id=" + id + "; type=" + type.getName() + "; version=" + version + "; allColumns[size=" + allColumns.size() + "]=" + allColumns + "]";
    }
}
