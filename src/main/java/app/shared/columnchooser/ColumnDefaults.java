/*
 * Holds the static column configuration for the column chooser tables: a map from table key to an
 * alias key, a nested map of localized column titles per table, and two probe columns for the
 * instrument field. hasColumn checks a column id against the default columns that the
 * WebAppColumnsDescriptorWrapper singleton reports for a table. injectRequiredColumnIfNeeded uses
 * hasColumn to append the instrument column to a non-empty column list that lacks it. Both static
 * maps are built once at class initialization, so the title map holds the strings AndroidResources
 * returned at that moment.
 */
package app.shared.columnchooser;

import column.WebAppColumnsDescriptorWrapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.shared.ui.table.LayoutType;

import app.compat.AndroidResources;

import res.LabelKeys;

import text.CoreUtils;

import utils.MessageUtils;

public abstract class ColumnDefaults {
	/**
	 * Maps a table key to its alias key; HashMap.get returns null for a key not in the map. The
	 * map is mutable and shared by every caller of getAliasMap.
	 */
	public static final Map columnAliases = createAliasMap();
	/**
	 * The outer key is a table key (ORDERS, TRADES, WATCHLIST, PORTFOLIO, PARTITIONED_PORTFOLIO,
	 * OPTION_EXERCISE, OPTION_CHAIN), and the inner map goes from column id to title string.
	 * Initializing this field calls AndroidResources during class initialization, so resources
	 * must be reachable the first time ColumnDefaults is touched.
	 */
	@SuppressWarnings("unchecked")
	public static final Map tableColumnTitles = createColumnTitleMap();
	/**
	 * These serve as probe values for List.contains in injectRequiredColumnIfNeeded. Whether a
	 * list entry matches depends on WebAppColumn's equality, since these carry LayoutType.DEFAULT
	 * while injected columns carry LayoutType.fromKey(table).
	 */
	public static final WebAppColumn instrumentColumn =
			new WebAppColumn("INSTRUMENT", LayoutType.DEFAULT);
	public static final WebAppColumn instrumentTradeColumn =
			new WebAppColumn("INSTRUMENT_T", LayoutType.DEFAULT);

	/**
	 * Returns the static map itself, not a copy, so a put or remove by one caller is seen by every
	 * other caller.
	 */
	public static Map getAliasMap() {
		return columnAliases;
	}

	/**
	 * Same instance as tableColumnTitles; changes made through it, or to its inner per-table maps,
	 * are global.
	 */
	public static Map getColumnTitleMap() {
		return tableColumnTitles;
	}

	/**
	 * Each call builds a fresh HashMap; only the static field keeps a single instance. Most keys
	 * map to themselves, and the three that differ are noted below.
	 */
	@SuppressWarnings("unchecked")
	public static Map createAliasMap() {
		Map map = new HashMap();
		map.put("WATCHLIST", "WATCHLIST");
		map.put("IMPACT_WATCHLIST", "IMPACT_WATCHLIST");
		map.put("IMPACT_SEARCH_CONTRACTS_RECENT", "IMPACT_SEARCH_CONTRACTS_RECENT");
		map.put("IMPACT_SEARCH_CONTRACTS_RECENT_NO_ADD", "IMPACT_SEARCH_CONTRACTS_RECENT_NO_ADD");
		map.put("IMPACT_SEARCH_CONTRACTS_INDUSTRY", "IMPACT_SEARCH_CONTRACTS_INDUSTRY");
		map.put("IMPACT_SEARCH_CONTRACTS_INDUSTRY_NO_ADD", "IMPACT_SEARCH_CONTRACTS_INDUSTRY_NO_ADD");
		map.put("IMPACT_SEARCH_CONTRACTS_FOR_SWAP", "IMPACT_SEARCH_CONTRACTS_FOR_SWAP");
		map.put("IMPACT_SWAP_HOLDINGS_CONTRACTS", "IMPACT_SWAP_HOLDINGS_CONTRACTS");
		map.put("GLOBAL_SEARCH_CONTRACTS_RECENT", "GLOBAL_SEARCH_CONTRACTS_RECENT");
		map.put("GLOBAL_SEARCH_CONTRACTS_RECENT_NO_ADD", "GLOBAL_SEARCH_CONTRACTS_RECENT_NO_ADD");
		map.put("GLOBAL_SEARCH_CONTRACTS_INDUSTRY", "GLOBAL_SEARCH_CONTRACTS_INDUSTRY");
		map.put("GLOBAL_SEARCH_CONTRACTS_INDUSTRY_NO_ADD", "GLOBAL_SEARCH_CONTRACTS_INDUSTRY_NO_ADD");
		map.put("GLOBAL_SEARCH_CONTRACTS_FOR_SWAP", "GLOBAL_SEARCH_CONTRACTS_FOR_SWAP");
		map.put("GLOBAL_SWAP_HOLDINGS_CONTRACTS", "GLOBAL_SWAP_HOLDINGS_CONTRACTS");
		map.put("TRADES", "TRADES");
		map.put("ORDERS", "ORDERS");
		map.put("PORTFOLIO", "PORTFOLIO");
		// The partitioned portfolio resolves to the portfolio key, matching the substitution
		// hasColumn makes.
		map.put("PARTITIONED_PORTFOLIO", "PORTFOLIO");
		// Singular key to plural alias: only the key OPTION_CHAIN finds an entry here, not
		// OPTION_CHAINS.
		map.put("OPTION_CHAIN", "OPTION_CHAINS");
		map.put("OPTION_EXERCISE", "OPTION_EXERCISE");
		// Example: getAliasMap().get("MARKET_DATA_PANEL") yields "CONTRACT", a value no other key
		// has.
		map.put("MARKET_DATA_PANEL", "CONTRACT");
		return map;
	}

	/**
	 * Builds one inner HashMap per table, fills it with titles from AndroidResources.getString,
	 * then stores it under the table key. Like createAliasMap, each call makes new maps and reads
	 * every string again.
	 */
	@SuppressWarnings("unchecked")
	public static Map createColumnTitleMap() {
		Map map = new HashMap();
		Map map2 = new HashMap();
		map2.put("ACTION", AndroidResources.getString(LabelKeys.ordersActionTitle));
		map2.put("ORDER_TYPE", AndroidResources.getString(LabelKeys.ordersOrderTypeTitle));
		map2.put("LAST", AndroidResources.getString(LabelKeys.ordersLastTitle));
		map2.put("AVG_PRICE", AndroidResources.getString(LabelKeys.ordersAvgPriceTitle));
		map2.put("FILL_QTY", AndroidResources.getString(LabelKeys.ordersFillQtyTitle));
		map2.put("AVG_PRICE", AndroidResources.getString(LabelKeys.ordersAvgPriceTitle));
		map2.put("INSTRUMENT", AndroidResources.getString(LabelKeys.ordersInstrumentTitle));
		map.put("ORDERS", map2);
		// INSTRUMENT_T here is the same id that injectRequiredColumnIfNeeded adds for the TRADES
		// table.
		Map map3 = new HashMap();
		map3.put("ACTION_T", AndroidResources.getString(LabelKeys.tradesActionTitle));
		map3.put("AVG_PRICE_T", AndroidResources.getString(LabelKeys.tradesAvgPriceTitle));
		map3.put("COMMISSION", AndroidResources.getString(LabelKeys.tradesCommissionTitle));
		map3.put("EXCHANGE", AndroidResources.getString(LabelKeys.tradesExchangeTitle));
		map3.put("QTY", AndroidResources.getString(LabelKeys.tradesQtyTitle));
		map3.put("INSTRUMENT_T", AndroidResources.getString(LabelKeys.tradesInstrumentTitle));
		map3.put("TRADE_TIME", AndroidResources.getString(LabelKeys.tradesTradeTimeTitle));
		map.put("TRADES", map3);
		// One shared title for the watchlist columns that have no dedicated label key, such as
		// BID, ASK, OPEN and the exchange-code columns.
		String string = AndroidResources.getString(LabelKeys.watchlistCommonTitle);
		Map map4 = new HashMap();
		map4.put("INSTRUMENT", AndroidResources.getString(LabelKeys.watchlistInstrumentTitle));
		map4.put("LAST", AndroidResources.getString(LabelKeys.watchlistLastTitle));
		map4.put("LAST_SIZE", string);
		map4.put("BID", string);
		map4.put("BID_SIZE", string);
		map4.put("ASK", string);
		map4.put("ASK_SIZE", string);
		map4.put("OPEN", string);
		map4.put("CLOSE", string);
		map4.put("HIGH", string);
		map4.put("LOW", string);
		map4.put("CHANGE", AndroidResources.getString(LabelKeys.watchlistChangeTitle));
		map4.put("PCT_CHANGE", AndroidResources.getString(LabelKeys.watchlistPctChangeTitle));
		map4.put("VOLUME", AndroidResources.getString(LabelKeys.watchlistVolumeTitle));
		map4.put("AVG_PRICE", string);
		map4.put("AVG_DAILY_VOLUME", string);
		map4.put("DIV_YIELD", AndroidResources.getString(LabelKeys.watchlistDivYieldTitle));
		map4.put("DIV_DATE", AndroidResources.getString(LabelKeys.watchlistDivDateTitle));
		map4.put("DIV_AMT", AndroidResources.getString(LabelKeys.watchlistDivAmtTitle));
		map4.put("DAYS_TO_LTD", AndroidResources.getString(LabelKeys.watchlistDaysToLtdTitle));
		// All four Greeks columns share this one title string.
		String string4 = AndroidResources.getString(LabelKeys.watchlistGreeksTitle);
		map4.put("DELTA", string4);
		map4.put("GAMMA", string4);
		map4.put("THETA", string4);
		map4.put("VEGA", string4);
		map4.put("BID_EXCH_CODES", string);
		map4.put("ASK_EXCH_CODES", string);
		map4.put("LAST_EXCH_CODES", string);
		map4.put("TIME_VALUE_PCT", AndroidResources.getString(LabelKeys.timeValuePctTitle));
		map4.put("REALIZED_PL", AndroidResources.getString(LabelKeys.watchlistRealizedPlTitle));
		map4.put("UNREALIZED_PL_PCT", AndroidResources.getString(LabelKeys.watchlistUnrealizedPlPctTitle));
		map.put("WATCHLIST", map4);
		// Portfolio titles cover the watchlist quote columns plus position and P&L columns such as
		// UNREALIZED_PL, MARKET_VALUE, COST_BASIS and POSITION.
		Map map5 = new HashMap();
		map5.put("INSTRUMENT", AndroidResources.getString(LabelKeys.portfolioInstrumentTitle));
		map5.put("LAST", AndroidResources.getString(LabelKeys.portfolioLastTitle));
		map5.put("LAST_SIZE", AndroidResources.getString(LabelKeys.portfolioSizeTitle));
		map5.put("BID", AndroidResources.getString(LabelKeys.portfolioBidTitle));
		map5.put("BID_SIZE", AndroidResources.getString(LabelKeys.portfolioBidSizeTitle));
		map5.put("ASK", AndroidResources.getString(LabelKeys.portfolioAskTitle));
		map5.put("ASK_SIZE", AndroidResources.getString(LabelKeys.portfolioAskSizeTitle));
		map5.put("OPEN", AndroidResources.getString(LabelKeys.portfolioOpenTitle));
		map5.put("CLOSE", AndroidResources.getString(LabelKeys.portfolioCloseTitle));
		map5.put("HIGH", AndroidResources.getString(LabelKeys.portfolioHighTitle));
		map5.put("LOW", AndroidResources.getString(LabelKeys.portfolioLowTitle));
		map5.put("CHANGE", AndroidResources.getString(LabelKeys.portfolioChangeTitle));
		map5.put("PCT_CHANGE", AndroidResources.getString(LabelKeys.portfolioPctChangeTitle));
		map5.put("AVG_DAILY_VOLUME", AndroidResources.getString(LabelKeys.portfolioAvgDailyVolumeTitle));
		map5.put("DIV_YIELD", AndroidResources.getString(LabelKeys.portfolioDivYieldTitle));
		map5.put("DIV_DATE", AndroidResources.getString(LabelKeys.portfolioDivDateTitle));
		map5.put("DIV_AMT", AndroidResources.getString(LabelKeys.portfolioDivAmtTitle));
		map5.put("DAYS_TO_LTD", AndroidResources.getString(LabelKeys.daysToLtdTitle));
		map5.put("DELTA", AndroidResources.getString(LabelKeys.greeksTitle));
		map5.put("GAMMA", AndroidResources.getString(LabelKeys.greeksTitle));
		map5.put("THETA", AndroidResources.getString(LabelKeys.greeksTitle));
		map5.put("VEGA", AndroidResources.getString(LabelKeys.greeksTitle));
		map5.put("BID_EXCH_CODES", AndroidResources.getString(LabelKeys.portfolioSizeTitle));
		map5.put("ASK_EXCH_CODES", AndroidResources.getString(LabelKeys.portfolioSizeTitle));
		map5.put("LAST_EXCH_CODES", AndroidResources.getString(LabelKeys.portfolioSizeTitle));
		map5.put("TIME_VALUE_PCT", AndroidResources.getString(LabelKeys.timeValuePctTitle));
		map5.put("REALIZED_PL", AndroidResources.getString(LabelKeys.portfolioRealizedPlTitle));
		map5.put("UNREALIZED_PL", AndroidResources.getString(LabelKeys.portfolioUnrealizedPlTitle));
		map5.put("UNREALIZED_PL_PCT", AndroidResources.getString(LabelKeys.unrealizedPlPctTitle));
		map5.put("DAILY_PL", AndroidResources.getString(LabelKeys.unrealizedPlPctTitle));
		map5.put("MARKET_VALUE", AndroidResources.getString(LabelKeys.portfolioMarketValueTitle));
		map5.put("AVG_PRICE", AndroidResources.getString(LabelKeys.portfolioAvgPriceTitle));
		map5.put("VOLUME", AndroidResources.getString(LabelKeys.portfolioVolumeTitle));
		map5.put("COST_BASIS", AndroidResources.getString(LabelKeys.portfolioCostBasisTitle));
		map5.put("POSITION", AndroidResources.getString(LabelKeys.positionTitle));
		map.put("PORTFOLIO", map5);
		// The partitioned portfolio keeps its own title set built from partitioned label keys,
		// although hasColumn checks its columns against the PORTFOLIO defaults.
		Map map6 = new HashMap();
		map6.put("INSTRUMENT", AndroidResources.getString(LabelKeys.partitionedInstrumentTitle));
		map6.put("LAST", AndroidResources.getString(LabelKeys.partitionedLastTitle));
		map6.put("LAST_SIZE", AndroidResources.getString(LabelKeys.partitionedSizeTitle));
		map6.put("BID", AndroidResources.getString(LabelKeys.partitionedBidTitle));
		map6.put("BID_SIZE", AndroidResources.getString(LabelKeys.partitionedBidSizeTitle));
		map6.put("ASK", AndroidResources.getString(LabelKeys.partitionedAskTitle));
		map6.put("ASK_SIZE", AndroidResources.getString(LabelKeys.partitionedAskSizeTitle));
		map6.put("OPEN", AndroidResources.getString(LabelKeys.partitionedOpenTitle));
		map6.put("CLOSE", AndroidResources.getString(LabelKeys.partitionedCloseTitle));
		map6.put("HIGH", AndroidResources.getString(LabelKeys.partitionedHighTitle));
		map6.put("LOW", AndroidResources.getString(LabelKeys.partitionedLowTitle));
		map6.put("CHANGE", AndroidResources.getString(LabelKeys.partitionedChangeTitle));
		map6.put("PCT_CHANGE", AndroidResources.getString(LabelKeys.partitionedPctChangeTitle));
		map6.put("AVG_DAILY_VOLUME", AndroidResources.getString(LabelKeys.partitionedAvgDailyVolumeTitle));
		map6.put("DIV_YIELD", AndroidResources.getString(LabelKeys.partitionedDivYieldTitle));
		map6.put("DIV_DATE", AndroidResources.getString(LabelKeys.partitionedDivDateTitle));
		map6.put("DIV_AMT", AndroidResources.getString(LabelKeys.partitionedDivAmtTitle));
		map6.put("DAYS_TO_LTD", AndroidResources.getString(LabelKeys.daysToLtdTitle));
		map6.put("DELTA", AndroidResources.getString(LabelKeys.greeksTitle));
		map6.put("GAMMA", AndroidResources.getString(LabelKeys.greeksTitle));
		map6.put("THETA", AndroidResources.getString(LabelKeys.greeksTitle));
		map6.put("VEGA", AndroidResources.getString(LabelKeys.greeksTitle));
		map6.put("BID_EXCH_CODES", AndroidResources.getString(LabelKeys.partitionedSizeTitle));
		map6.put("ASK_EXCH_CODES", AndroidResources.getString(LabelKeys.partitionedSizeTitle));
		map6.put("LAST_EXCH_CODES", AndroidResources.getString(LabelKeys.partitionedSizeTitle));
		map6.put("TIME_VALUE_PCT", AndroidResources.getString(LabelKeys.timeValuePctTitle));
		map6.put("REALIZED_PL", AndroidResources.getString(LabelKeys.partitionedRealizedPlTitle));
		map6.put("UNREALIZED_PL", AndroidResources.getString(LabelKeys.partitionedUnrealizedPlTitle));
		map6.put("UNREALIZED_PL_PCT", AndroidResources.getString(LabelKeys.unrealizedPlPctTitle));
		map6.put("DAILY_PL", AndroidResources.getString(LabelKeys.partitionedDailyPlTitle));
		map6.put("MARKET_VALUE", AndroidResources.getString(LabelKeys.partitionedMarketValueTitle));
		map6.put("AVG_PRICE", AndroidResources.getString(LabelKeys.partitionedAvgPriceTitle));
		map6.put("VOLUME", AndroidResources.getString(LabelKeys.partitionedVolumeTitle));
		map6.put("COST_BASIS", AndroidResources.getString(LabelKeys.partitionedCostBasisTitle));
		map6.put("POSITION", AndroidResources.getString(LabelKeys.positionTitle));
		map.put("PARTITIONED_PORTFOLIO", map6);
		// Option exercise titles, eight columns in all.
		Map map7 = new HashMap();
		map7.put("INSTRUMENT", AndroidResources.getString(LabelKeys.exerciseInstrumentTitle));
		map7.put("POSITION", AndroidResources.getString(LabelKeys.positionTitle));
		map7.put("DELTA", AndroidResources.getString(LabelKeys.greeksTitle));
		map7.put("DIV_AMT", AndroidResources.getString(LabelKeys.partitionedDivAmtTitle));
		map7.put("DIV_DATE", AndroidResources.getString(LabelKeys.partitionedDivDateTitle));
		map7.put("IN_THE_MONEY", AndroidResources.getString(LabelKeys.watchlistCommonTitle));
		map7.put("OPTIMAL_ACTION", AndroidResources.getString(LabelKeys.portfolioAskTitle));
		map7.put("TOTAL_BENEFITS", AndroidResources.getString(LabelKeys.partitionedAskTitle));
		map.put("OPTION_EXERCISE", map7);
		Map map8 = new HashMap();
		// Shared title for the option chain's combined price, size, open interest and Greeks
		// columns.
		String string8 = AndroidResources.getString(LabelKeys.optionChainCommonTitle);
		map8.put("POSITION", AndroidResources.getString(LabelKeys.positionTitle));
		map8.put("TIME_VALUE_PCT", AndroidResources.getString(LabelKeys.timeValuePctTitle));
		map8.put("LAST_CHANGE_PRICE", string8);
		map8.put("ASK_PRICE_SIZE", string8);
		map8.put("BID_PRICE_SIZE", string8);
		map8.put("OPTION_OPEN_INTEREST", string8);
		map8.put("DELTA", string8);
		map8.put("GAMMA", string8);
		map8.put("THETA", string8);
		map8.put("VEGA", string8);
		// Stored under the unaliased key OPTION_CHAIN.
		map.put("OPTION_CHAIN", map8);
		return map;
	}

	/**
	 * True only when the descriptor singleton exists, reports a non-empty default column list for
	 * the table, and that list contains the upper-cased column id. Example:
	 * hasColumn("PARTITIONED_PORTFOLIO", "instrument") checks the PORTFOLIO defaults for
	 * "INSTRUMENT".
	 */
	public static boolean hasColumn(String table, String column) {
		// The partitioned portfolio shares the portfolio column set
		if (CoreUtils.stringsEqual(table, "PARTITIONED_PORTFOLIO")) {
			table = "PORTFOLIO";
		}
		WebAppColumnsDescriptorWrapper instance = WebAppColumnsDescriptorWrapper.getInstance();
		// Stays null when there is no singleton instance, which makes the result false.
		List defaultColumns = null;
		if (instance != null) {
			defaultColumns = instance.getDefaultColumns(table);
		}
		// The emptiness check runs first, so column.toUpperCase is reached, and a null column
		// throws, only when defaults exist. The default ids must be upper case for a match.
		return MessageUtils.isNotEmptyCollection(defaultColumns) && defaultColumns.contains(column.toUpperCase());
	}

	/**
	 * Ensures a column list has its table's instrument column: INSTRUMENT_T for TRADES and
	 * INSTRUMENT for every other table. The column is appended to the end of the list, so the list
	 * must be mutable, and only if the table's defaults include that column. caller is used only
	 * in the log message.
	 */
	public static void injectRequiredColumnIfNeeded(List list, String table, String caller) {
		// An empty list is left as it is, so an empty selection never gains a lone instrument
		// column.
		if (MessageUtils.isEmptyCollection(list)) {
			return;
		}
		// Only the TRADES table takes the INSTRUMENT_T branch.
		if (CoreUtils.stringsEqual("TRADES", table)) {
			if (!list.contains(instrumentTradeColumn) && hasColumn(table, "INSTRUMENT_T")) {
				// Example: for TRADES with [QTY] and INSTRUMENT_T among the defaults, the list
				// becomes [QTY, INSTRUMENT_T], laid out by LayoutType.fromKey("TRADES").
				list.add(new WebAppColumn("INSTRUMENT_T", LayoutType.fromKey(table)));
				MessageUtils.logWithFlag(String.format("%s.injectRequiredColumnIfNeeded:in \"%s\"is missing mandatory column \"%s\", injected", caller, table, "INSTRUMENT_T"), true);
			}
		} else if (!list.contains(instrumentColumn) && hasColumn(table, "INSTRUMENT")) {
			// Every other table gets INSTRUMENT if its defaults list it; this includes
			// PARTITIONED_PORTFOLIO, through the substitution in hasColumn.
			list.add(new WebAppColumn("INSTRUMENT", LayoutType.fromKey(table)));
			MessageUtils.logWithFlag(String.format("%s->injectRequiredColumnIfNeeded:in \"%s\"is missing mandatory column \"%s\", injected", caller, table, "INSTRUMENT"), true);
		}
	}

	/**
	 * True when the descriptor id is INSTRUMENT or INSTRUMENT_T; a null descriptor is compared as
	 * a null id.
	 */
	public static boolean isInstrumentDescriptor(WebAppColumnsDescriptorWrapper.ColumnDescriptor descriptor) {
		String id = null;
		if (descriptor != null) {
			id = descriptor.getId();
		}
		return CoreUtils.stringsEqual(id, "INSTRUMENT") || CoreUtils.stringsEqual(id, "INSTRUMENT_T");
	}
}
