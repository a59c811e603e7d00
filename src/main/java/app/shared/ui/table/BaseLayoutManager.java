/*
 * Keeps table column layouts in memory, grouped first by layout type name and then by layout key,
 * and converts them to and from one delimited string. The static getters all end in
 * getOrCreateLayout, which looks a layout up in the shared instance's maps and, on first use,
 * builds and stores it through LayoutType. loadLayouts parses the string with readLayout and
 * readColumns. serializeLayouts writes it back with appendLayout and appendColumns, so both sides
 * must agree on the delimiters and on the "-" empty marker. setInstance must be called before any
 * static getter, because they read instance without a null check.
 */
package app.shared.ui.table;

import android.util.Pair;

import column.WebAppColumnsDescriptorWrapper;

import com.connection.fix.FixUtils;

import control.AllowedFeatures;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.shared.columnchooser.ColumnDefaults;
import app.shared.columnchooser.WebAppColumn;
import app.shared.persistent.PersistentStoreBase;
import app.shared.persistent.UserPersistentStorage;

import text.CoreUtils;
import text.StringSplitter;

import utils.DebugSettings;
import utils.MessageUtils;
import utils.StringHelper;

import app.webapp.ParsedProperties;

public abstract class BaseLayoutManager {

	/**
	 * Delimiters nest by length: ITEM_DELIM is two SEPARATORs, FIELD_DELIM three and LAYOUT_DELIM
	 * four, so each level is one separator longer than the level it contains.
	 */
	public static final String ITEM_DELIM = StringHelper.concat(ParsedProperties.SEPARATOR, ParsedProperties.SEPARATOR);
	public static final String FIELD_DELIM = StringHelper.concat(ITEM_DELIM, ParsedProperties.SEPARATOR);
	public static final String LAYOUT_DELIM = StringHelper.concat(FIELD_DELIM, ParsedProperties.SEPARATOR);

	public static final String SECTION_DELIM = FixUtils.recordSeparator;

	public static BaseLayoutManager instance;
	/**
	 * The outer key is a layout type name and the inner key is the layout key, for example
	 * "MARKET_DATA_PANEL" and then a tab id.
	 */
	public Map<String, Map<String, ColumnLayout>> layoutMaps = new HashMap<String, Map<String, ColumnLayout>>();

	public static void setInstance(BaseLayoutManager baseLayoutManager)
	{
		instance = baseLayoutManager;
	}

	/**
	 * An empty string leaves the current layouts untouched; otherwise every stored layout is
	 * replaced by what the string holds.
	 */
	public static void restoreLayouts(String attr) {
		if (!CoreUtils.isEmpty(attr))
			instance.loadLayouts(attr);
	}

	public static void clearInstanceLayouts() {
		if (instance != null) {
			instance.clearLayouts();
		}
	}

	/**
	 * Writes id, FIELD_DELIM, type name, FIELD_DELIM and then the column sections, which are the
	 * three fields readLayout splits back out.
	 */
	public static void appendLayout(StringBuilder str, ColumnLayout layout) {
		str.append(layout.getId());
		str.append(FIELD_DELIM);

		str.append(layout.getType().getName());
		str.append(FIELD_DELIM);

		appendColumns(str, layout);

	}



	public static void appendColumns(StringBuilder str, ColumnLayout layout)
	{
		List<Column> baseColumns=layout.getDefaultColumns();
		// Pinned columns are written after the regular ones in the same web section, and
		// readLayout hands that whole section to setColumns.
		List<Column> webColumns=new ArrayList<>(layout.getColumns());
		webColumns.addAll(layout.getPinnedColumns());
		// An empty list is written as "-". For example, no default columns and web columns A and B
		// give "-", SECTION_DELIM, "A", ITEM_DELIM, "B".
		if (MessageUtils.isEmptyCollection(baseColumns)) {
			str.append("-");
		} else {
			final int baseSize = baseColumns.size();
			for (int i = 0; i<baseSize; ++i) {
				if (i > 0) {
					str.append(ITEM_DELIM);
				}
				// Base columns are saved by key and come back through getColumnById.
				str.append(baseColumns.get(i).getKey());
			}
		}
		str.append(SECTION_DELIM);
		if (MessageUtils.isEmptyCollection(webColumns)) {
			str.append("-");
		} else {
			for (int i = 0, size = webColumns.size(); i < size; ++i) {
				if (i > 0) {
					str.append(ITEM_DELIM);
				}
				// The description written here is what readColumns passes to createColumn as a
				// descriptor id.
				str.append(webColumns.get(i).getColumnDescription());
			}
		}
	}

	/**
	 * Debug action that removes the instrument column from each stored layout, saves, and returns
	 * a status message instead of throwing. In each layout it removes only one entry: the first
	 * instrumentColumn, or else the first instrumentTradeColumn, from getColumns. Root columns are
	 * searched only when getColumns held neither.
	 */
	public static String removeWebAppColumns()
	{
		if (!DebugSettings.getInstance().isDailyOrDevBuild())
			return "Allowed for Daily & Dev builds only";
		PersistentStoreBase storage=UserPersistentStorage.getInstance();
		if (storage==null)
			return "No UserPersistentStorage available, needs to be logged in.";

		for (Map<String, ColumnLayout> i: getInstance().layoutMaps.values())
		{
			for (ColumnLayout layout: i.values())
			{
				int ri=layout.getColumns().indexOf(ColumnDefaults.instrumentColumn);
				if (ri<0)
					ri=layout.getColumns().indexOf(ColumnDefaults.instrumentTradeColumn);
				if (ri>=0)
				{
					layout.getColumns().remove(ri);
					continue;
				}
				ri=layout.getRootColumns().indexOf(ColumnDefaults.instrumentColumn);
				if (ri<0)
					ri=layout.getRootColumns().indexOf(ColumnDefaults.instrumentTradeColumn);
				if (ri>=0)
					layout.getRootColumns().remove(ri);
			}

		}
		storage.saveLayouts();
		return "OK";
	}
	/**
	 * Internal builds use an "IMPACT_..." layout whose type name and key are the same. Other
	 * builds keep both variants in the "CASH_ROW" type map, keyed "PORTFOLIO_CASH_ROW" or
	 * "PARTITIONED_PORTFOLIO_CASH_ROW".
	 */
	public static ColumnLayout getCashRowLayout(boolean isPartitioned) {
		if (AllowedFeatures.isInternalBuild())
			return getLayout(isPartitioned ? "IMPACT_PARTITIONED_CASH_ROW" : "IMPACT_CASH_ROW");
		else
			return getInstance().getOrCreateLayout("CASH_ROW", isPartitioned ? "PARTITIONED_PORTFOLIO_CASH_ROW" : "PORTFOLIO_CASH_ROW");

	}


	/**
	 * Uses the id as both type name and layout key, so it returns null, and stores nothing, when
	 * no LayoutType has that name.
	 */
	public static ColumnLayout getLayout(String layoutId)
	{
		return getInstance().getOrCreateLayout(layoutId, layoutId);
	}

	public static ColumnLayout getCyneFenLayout() {
		return BaseLayoutManager.getLayout("IMPACT_CARBON_OFFSETS");
	}

	public static ColumnLayout getImpactOrdersLayout() {
		return BaseLayoutManager.getLayout("IMPACT_ORDERS");
	}

	public static ColumnLayout getRecurringInvestmentsImpactLayout() {
		return BaseLayoutManager.getLayout("IMPACT_RECURRING_INVESTMENTS");
	}

	public static ColumnLayout getTradesImpactLayout() {
		return BaseLayoutManager.getLayout("IMPACT_TRADES");
	}

	public static ColumnLayout getOrdersLayout()
	{
		return BaseLayoutManager.getLayout("ORDERS");
	}
	/**
	 * One layout per market data tab, all kept in the "MARKET_DATA_PANEL" map with the tab id as
	 * key.
	 */
	public static ColumnLayout getMarketDataLayout(String tabId)
	{
		return BaseLayoutManager.getInstance().getOrCreateLayout("MARKET_DATA_PANEL", tabId);
	}
	public static ColumnLayout getOptionChainLayout()
	{
		return BaseLayoutManager.getLayout("OPTION_CHAIN");
	}
	public static ColumnLayout getOptionExpirationLayout()
	{
		return getLayout(AllowedFeatures.isInternalBuild() ? "IMPACT_OPTION_EXPIRATION" : "OPTION_EXERCISE");
	}

	public static ColumnLayout getCymeRexLayout() {
		return getLayout(AllowedFeatures.isInternalBuild() ? "IMPACT_PARTITIONED_PORTFOLIO" : "PARTITIONED_PORTFOLIO");
	}

	/** The market data field ids every layout made so far needs (each once). */
	public List<Integer> getFieldIds() {
		// LinkedHashSet drops repeated ids but keeps them in the order the layouts and their
		// fields were walked.
		java.util.LinkedHashSet<Integer> ids = new java.util.LinkedHashSet<>();
		for (Map<String, ColumnLayout> layouts : layoutMaps.values()) {
			for (ColumnLayout layout : layouts.values()) {
				ids.addAll(layout.getFieldIds());
			}
		}
		return new java.util.ArrayList<>(ids);
	}

	public static ColumnLayout getPortfolioLayout()
	{
		return BaseLayoutManager.getLayout(AllowedFeatures.isInternalBuild()?"IMPACT_PORTFOLIO":"PORTFOLIO");
	}

	public static ColumnLayout getPortfolioOrderRowLayout()
	{
		return BaseLayoutManager.getLayout("PORTFOLIO_ORDER_ROW");
	}
	public static ColumnLayout getRecurringInvestmentsLayout() {
		return BaseLayoutManager.getLayout("RECURRING_INVESTMENTS");
	}
	/**
	 * Builds a fresh layout on each call and does not put it in layoutMaps, so it is not
	 * serialized, not restored and not counted by getFieldIds.
	 */
	public static ColumnLayout getRelatedPositionsLayout() {
		return LayoutType.fromName("RELATED_POSITIONS").createLayout("RELATED_POSITIONS");
	}

	public static ColumnLayout getRelatedPositionsCd4Layout() {
		return LayoutType.fromName("RELATED_POSITIONS_CD4").createLayout("RELATED_POSITIONS_CD4");
	}
	public static ColumnLayout getTradesNewLayout()
	{
		return getLayout("TRADES_NEW");
	}

	/**
	 * Shares the tab's layout with getMarketDataLayout. Returns null when the descriptor wrapper
	 * is missing or gives no tab id.
	 */
	public static  ColumnLayout getLayoutForDescriptor(String descriptorId)
	{
		WebAppColumnsDescriptorWrapper descriptorWrapper= WebAppColumnsDescriptorWrapper.getInstance();
		if (descriptorWrapper==null)
			return null;
		String tabId = descriptorWrapper.getUnderlyingId(descriptorId);
		if (!CoreUtils.isNotEmpty(tabId))
			return null;
		return BaseLayoutManager.getInstance().getOrCreateLayout("MARKET_DATA_PANEL", tabId);
	}

	public static BaseLayoutManager getInstance() {
		return instance;
	}

	//=============================================================
	//= Back compat. migration of legacy column to WebApp columns =
	//=============================================================

	public static List migrateLegacyColumns(List<Column> columns, LayoutType type) {
		// A column whose key has a legacy key with a descriptor field id becomes a new
		// WebAppColumn of that legacy key. A column with no legacy key is kept only if it already
		// is a WebAppColumn. Every other column is logged and dropped, and without a descriptor
		// wrapper the result is empty.
		List<Column> result = new ArrayList<Column>();
		WebAppColumnsDescriptorWrapper descriptorWrapper = WebAppColumnsDescriptorWrapper.getInstance();
		if (null != descriptorWrapper) {
			for (Column column : columns) {
				String legacyId = descriptorWrapper.getLegacyKey(column.getKey());
				if (CoreUtils.isNotEmpty(legacyId)) {
					if (WebAppColumnsDescriptorWrapper.hasFieldId(legacyId)) {
						result.add(new WebAppColumn(legacyId, type));
					} else {
						MessageUtils.logError(String.format(
								"BaseLayoutManager.migrateLegacyColumns: failed to create column with id %s " +
										"since no ID found in descriptor file", legacyId));
					}
				} else {
					if (column instanceof WebAppColumn)
						result.add(column);
					else
						MessageUtils.logError(String.format(
								"WebAppColumnsChooser-BaseLayoutManager.migrateLegacyColumns failed to restore legacy column " +
										"\"%s\" with id=%s", column.getClass().getName(), column.getKey()));
				}
			}
		} else {
			MessageUtils.logError("WebAppColumnsChooser-BaseLayoutManager.migrateLegacyColumns failed since Column descriptor file is undefined.");
		}
		return result;
	}

	/**
	 * Splits at SECTION_DELIM into a base part and a web part, logging and skipping ids that
	 * cannot be restored. For example, "q.bid", ITEM_DELIM, "q.ask", SECTION_DELIM, "-" gives bid
	 * and ask base columns and no web columns. injectRequiredColumnIfNeeded runs on the web list
	 * even when str is empty, as long as type is non-null.
	 */
	public final Pair<List<Column>, List<Column>> readColumns(String str, LayoutType type) {
		List<Column> baseColumns = new ArrayList<Column>();
        List<Column> webColumn = new ArrayList<Column>();
		String baseStr=null, webStr=null;
		if (CoreUtils.isNotEmpty(str)) {
			StringSplitter sections = new StringSplitter(str, SECTION_DELIM, true);
			if (sections.hasMoreTokens())
				baseStr=sections.nextToken();
			if (sections.hasMoreTokens())
				webStr=sections.nextToken();
			StringSplitter ss = null;
			if (!CoreUtils.stringsEqual("-", baseStr)) {
				ss = new StringSplitter(baseStr, ITEM_DELIM, true);
			}
			if (null != ss) {
				while (ss.hasMoreTokens()) {
					String id = ss.nextToken();
					Column column = getColumnById(id);
					if (column != null)
						baseColumns.add(column);
					else {
						MessageUtils.logError(String.format("Failed to restore column with id='%s'", id));
					}
				}
			}
			if (CoreUtils.isNotEmpty(webStr) && !CoreUtils.stringsEqual("-", webStr)) {
				ss = new StringSplitter(webStr, ITEM_DELIM, true);
				while (ss.hasMoreTokens()) {
					String id = ss.nextToken();
					Column column = createColumn(id, type);
					if (column != null)
						webColumn.add(column);
					else {
						MessageUtils.logError(String.format("Failed to restore column with Web-App Descriptor ID='%s'", id));
					}
				}
			}
		}
		if (type != null)
			ColumnDefaults.injectRequiredColumnIfNeeded(webColumn, type.getName(), "BaseLayoutManager.readColumns");
		return new Pair<>(baseColumns, webColumn);

	}

	/**
	 * Returns null for an unknown type name. A runtime error during parsing is logged with the raw
	 * fields and rethrown, so it propagates out of loadLayouts and stops the remaining layouts
	 * from loading.
	 */
	public final ColumnLayout readLayout(String str) {
		StringSplitter ss = new StringSplitter(str, FIELD_DELIM, true);
		String layoutId = ss.nextToken();
		String layoutType = ss.nextToken();
		String columnsStr = ss.nextToken();

		try {
			LayoutType type = LayoutType.fromName(layoutType);
			Pair<List<Column>, List<Column>> columns = readColumns(columnsStr, type);
			List<Column> baseColumns = columns.first;
			List<Column> webColumns = columns.second;
			if (type != null) {
				ColumnLayout layout = type.createLayout(layoutId);
				layout.initColumns(baseColumns);
					// A trading layout saved without web columns gets them by migration. Its
					// restored base columns, plus any that getBaseColumns reports for the new
					// layout, go through migrateLegacyColumns.
					if (MessageUtils.isEmptyCollection(webColumns) && layout.isTradingLayout()) {
						List<Column> previousWeb = new ArrayList<>(baseColumns);
						if (!MessageUtils.isEmptyCollection(layout.getBaseColumns()))
							previousWeb.addAll(layout.getBaseColumns());
						webColumns = migrateLegacyColumns(previousWeb, type);
						MessageUtils.logWithFlag(String.format("BaseLayoutManager.readLayout-WebAppColumnsChooser: migrated %s to %s",
								previousWeb, webColumns), true);
					}
				layout.setColumns(webColumns);
				return layout;
			} else
				MessageUtils.logError("not supported layout type '" + layoutType + "'");
		} catch (RuntimeException err) {
			MessageUtils.logErrorWithCause("error readColumns: layoutId='" + layoutId + "'; layoutType='" + layoutType + "'; columnsStr='" + columnsStr + "'",
					err);
			throw err;
		}

		return null;
	}


	/**
	 * Clears first, so only the parsed layouts remain. A later entry with the same type name and
	 * id replaces an earlier one and logs warnings, and entries that readLayout returns null for
	 * are skipped.
	 */
	public final void loadLayouts(String attr) {
		layoutMaps.clear();
		StringSplitter ss = new StringSplitter(attr, LAYOUT_DELIM, true);
		while (ss.hasMoreTokens()) {
			String layoutStr = ss.nextToken();
			ColumnLayout layout = readLayout(layoutStr);
			if (layout != null) {
				ColumnLayout prevLayout = getLayoutMap(layout.getType().getName()).put(layout.getId(), layout);
				if (null != prevLayout) {
					MessageUtils.logWarning("   Layout was replaced in global map=" + layout);
					MessageUtils.logWarning("    prev Layout: " + prevLayout);
				}
			}
		}
	}

	public final void clearLayouts()
	{
		layoutMaps.clear();
	}

	/**
	 * Writes layouts in HashMap iteration order, separated by LAYOUT_DELIM, producing the string
	 * that loadLayouts reads.
	 */
	public String serializeLayouts() {
		StringBuilder str = new StringBuilder();

		for (Map<String, ColumnLayout> layoutMap : layoutMaps.values()) {
			for (ColumnLayout layout : layoutMap.values()) {
				if (str.length() > 0)
					str.append(LAYOUT_DELIM);
				appendLayout(str, layout);
			}
		}

		return str.toString();
	}

	/**
	 * id must be non-null, since it is dereferenced first. An unknown key logs an error and
	 * returns null, and readColumns then skips it.
	 */
	public Column getColumnById(String id) {

		if (id.equals("q.lst")) {
			return LastColumn.create();
		}

		else if (id.equals("q.lst.sz")) {
			return LastSizeColumn.create();
		}


		else if (id.equals("q.ch")) {
			return ChangeColumn.createColumn();
		}


		else if (id.equals("q.ch.pct")) {
			return ChangePercentColumn.createColumn();
		}

		else if (id.equals("q.time.val.pct")) {
			return TimeValuePctColumn.create();
		}


		else if (id.equals("q.volume")) {
			return VolumeColumn.createColumn();
		}

		else if (id.equals("q.bid")) {
			return BidColumn.create();
		}


		else if (id.equals("q.ask")) {
			return AskColumn.create();
		}

		else if (id.equals("q.open")) {
			return OpenColumn.create();
		}


		else if (id.equals("q.close")) {
			return CloseColumn.createColumn();
		}

		else if (id.equals("q.high")) {
			return HighColumn.create();
		}

		else if (id.equals("q.low")) {
			return LowColumn.createColumn();
		}

		else if (id.equals("q.ask.sz")) {
			return AskSizeColumn.create();
		}

		else if (id.equals("q.bid.sz")) {
			return BidSizeColumn.createColumn();
		}


		else if (id.equals("q.avg.price")) {
			return AvgPriceColumn.createColumn();
		}


		else if (id.equals("q.avg.vol")) {
			return AvgVolumeColumn.create();
		}


		else if (id.equals("q.rlz.pnl")) {
			return RealizedPnlColumn.createColumn();
		}


		else if (id.equals("q.dvdnd.yld")) {
			return DividendYieldColumn.create();
		}


		else if (id.equals("q.dvdnd.date")) {
			return DividendDateColumn.create();
		}


		else if (id.equals("q.dvdnd.amt")) {
			return DividendAmountColumn.create();
		}


		else if (id.equals("q.bid.nbbo.ec")) {
			return BidNbboColumn.create();
		}


		else if (id.equals("q.ask.nbbo.ec")) {
			return AskNbboColumn.create();
		}

		else if (id.equals("q.lst.nbbo.ec")) {
			return LastNbboColumn.create();
		}

		else if (id.equals("q.in.the.money")) {
			return InTheMoneyColumn.create();
		}

		else if (id.equals("q.urlzd.pnl.perc")) {
			return UnrealizedPnlPercColumn.create();
		}

		else if (id.equals("q.cldr.days")) {
			return DaysToLtdColumn.createColumn();
		}

		MessageUtils.logError("no column found for columnId='" + id + "'");

		return null;
	}

	/**
	 * Returns null for an empty id without logging, and for an id with no descriptor field id with
	 * an error logged.
	 */
	public final Column createColumn(String id, LayoutType type) {
		if (CoreUtils.isNotEmpty(id)) {
            if (WebAppColumnsDescriptorWrapper.hasFieldId(id))
                return new WebAppColumn(id, type);
            MessageUtils.logError(String.format(
                    "BaseLayoutManager.createColumn: failed to create column with id %s " +
                            "since no ID found in descriptor file", id));
        }
        return null;
    }

	/**
	 * On a miss, creates the layout through LayoutType.fromName(mapKey). getLayoutMap adds an
	 * empty inner map even when that type name is unknown and null is returned.
	 */
	public ColumnLayout getOrCreateLayout(String mapKey, String layoutKey) {
		Map<String, ColumnLayout> map = getLayoutMap(mapKey);
		ColumnLayout layout = map.get(layoutKey);
		if (layout == null) {
			LayoutType layoutType = LayoutType.fromName(mapKey);
			layout = layoutType != null ?  layoutType.createLayout(layoutKey) : null;

			if (layout != null)
				map.put(layoutKey, layout);
		}

		return layout;
	}

	public Map<String, ColumnLayout> getLayoutMap(String mapKey) {
		Map<String, ColumnLayout> layoutMap = layoutMaps.get(mapKey);
		if (layoutMap == null) {
			layoutMap = new HashMap<String, ColumnLayout>();
			layoutMaps.put(mapKey, layoutMap);
		}
		
		return layoutMap;
	}

	/**
	 * Appends "(n)" to the original id until the name is free in this type's map. With "Tab" and
	 * "Tab(1)" taken it returns "Tab(2)". The name is not reserved, so two calls made before
	 * either layout is stored return the same name.
	 */
	public String uniqueLayoutId(LayoutType type, String id) {
		Map<String, ColumnLayout> map = getLayoutMap(type.getName());
		String uniqueLayoutName = id;
		int i = 1;
		while (map.containsKey(uniqueLayoutName)) {
			uniqueLayoutName = id + "(" + i + ")";
			i++;
		}

		return uniqueLayoutName;
	}
}
