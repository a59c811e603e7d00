/*
 * Keeps one user's settings in a PreferencesWrapper opened under a name built from the user key,
 * with a single static instance made by init and cleared by resetInstance. The constructor loads
 * quote pages, bulletin, layouts, messages, nav expansions, FYI intro, search filter, ordered
 * sections and feature maps into fields, then applies new-user defaults and one-time migrations.
 * Most methods read or write one fixed key with its own default. The heavier paths are quote page
 * saving, which updates cloud lists through WatchlistToCcpStorageMgr and then writes prefs on the
 * worker thread, the web section key migration, and the portfolio page string encoding. Writes
 * posted to the worker run after the call returns, so prefs read straight after such a call can
 * still hold the old value.
 */
package app.shared.persistent;

import android.content.Context;
import android.os.SystemClock;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONException;
import org.json.JSONObject;

import lombok.SneakyThrows;

import app.activity.exercise.OptionFilter;
import app.shared.activity.base.ChartTimeZoneType;
import sab.gt.shared.activity.quotes.QuotePageType;
import shared.app.BaseTwsPlatform;
import shared.app.CounterMgr;
import shared.app.WorkerThreadManager;
import app.shared.fenlemex.WatchlistToCcpStorageMgr;
import app.shared.ui.manageitems.ManageableItemConfig;
import app.shared.ui.table.BaseLayoutManager;
import app.shared.ui.table.ItemFilter;
import sab.gt.shared.ui.tooltip.TooltipType;
import app.shared.util.BaseUIUtil;
import app.bulletin.ReadBulletinsData;
import app.intro.IntroStorage;
import app.webapp.ParsedProperties;
import app.webapp.Serializable2;
import app.contract2.ContractDescriptor;
import app.contract2.SecType;
import app.quotes.QuotesPageTracker;
import app.watchlist.QuotePersistentItem;
import fenlemex.ScannerRecord;
import control.AllowedFeatures;
import control.Control;
import app.layoutconfig.EventBus;
import app.layoutconfig.ManageableItemCodec;
import text.CoreUtils;
import trades.TradeSortMethod;
import utils.DebugSettings;
import utils.DirtyTrackingList;
import utils.FeaturesHelper;
import utils.MessageUtils;
import webdriver.WebAppWidgetDescriptor;

/**	User specific persistent data
 */
public class UserPersistentStorage extends CloseAllPositionsStore implements PersistentSettingsApi {
	/**
	 * Filled lazily by getCachedPage, one entry per cache key, and emptied only by clearCaches;
	 * nothing here writes it to prefs.
	 */
	public 	final 	Map<String, QuotePersistentItem> cachedPages = new HashMap<>();

	/**
	 * Set by init when the user key is non-empty and nulled by resetInstance; getInstance and
	 * peekInstance return it as is, so callers must handle null, while getOrThrowInstance throws
	 * instead.
	 */
	public 	static UserPersistentStorage instance;
	/**
	 * The backing store for every key in this class; getGcmRegistrationId also synchronizes on
	 * this object.
	 */
	public 	final 	PreferencesWrapper prefs;
	public 	final	CdSectionIdsStorage sections = new CdSectionIdsStorage();
	/**
	 * Not final because persistQuotePages swaps in a new list on each save, so code holding an
	 * earlier reference keeps the old list.
	 */
	public 	DirtyTrackingList quotePages = new DirtyTrackingList();
	public 	final 	IntroStorage fyiIntro = new IntroStorage();

	/**
	 * Uses the pair parser; loaded from the "messages" key in the constructor and written back by
	 * saveMessages.
	 */
	public 	final ParsedProperties messages = new ParsedProperties() {
		@Override
		public PropertyParser getParser() {
			return ParsedProperties.pairParser;
		}
	};

	/**
	 * Loaded from "nav_expansions" during construction when that key has content.
	 */
	public 	final ParsedProperties navExpansions = new ParsedProperties();

	/**
	 * Loaded from prefs in the constructor; the feature-map methods below delegate to it and pass
	 * prefs so it writes to the same store.
	 */
	public 	DalbeDexStorage features = new DalbeDexStorage();
	/**
	 * Rebuilt from LAST_READ_BULLETIN_ID on load and replaced by setLastBulletin, which also
	 * persists it.
	 */
	public 	ReadBulletinsData lastBulletin;
	/**
	 * Raw list of SecType values parsed in loadSearchFilter; the constructor fills it before any
	 * filter method can be called on the instance.
	 */
	public 	List searchFilters;

	private static final String CCP_CLOUD_MIGRATE_DONE = "ccp_cloud_migrate_done";
	private static final String PUSH_NOTIFICATIONS_ENABLED = "push_notifications_enabled";
	private static final String CCP_SCANNERS_CLOUD_MIGRATE_DONE = "ccp_scanners_cloud_migrate_done";
	private static final String HAS_OPTION_PERMISSION = "has_option_permission";

	private static final String FYI_INTRO_STORAGE_ID_2 = "FYI_INTRO_STORAGE_ID_2";

	/**
	 * Package-visible flag that lets isInitialized report true for storage set up from the cloud
	 * rather than by markInitialized.
	 */
	static final String INITIALIZED_FROM_CLOUD = "INITIALIZED_FROM_CLOUD";

	private static final String WAS_EXISTING_USER_BEFORE_CHART_EXCHANGE_TIME_ZONE_BANNER_ADDED =
			"WAS_EXISTING_USER_BEFORE_CHART_EXCHANGE_TIME_ZONE_BANNER_ADDED";

	private static final String FIRST_TIME_USER_SEEN_CHART_EXCHANGE_TIME_ZONE_BANNER_UTC_MILLIS =
			"FIRST_TIME_USER_SEEN_CHART_EXCHANGE_TIME_ZONE_BANNER_UTC_MILLIS";

	private static final String IS_CHART_EXCHANGE_TIME_ZONE_BANNER_DISMISSED_BY_USER = "IS_CHART_EXCHANGE_TIME_ZONE_BANNER_DISMISSED_BY_USER";
	private static final String IS_CHART_EXCHANGE_TIME_ZONE_SETTING_SET_BY_USER = "IS_CHART_EXCHANGE_TIME_ZONE_SETTING_SET_BY_USER";
	private static final String DO_NOT_SHOW_CHART_EXCHANGE_TIME_ZONE_BANNER_UNTIL_NEXT_LOGIN = "DO_NOT_SHOW_CHART_EXCHANGE_TIME_ZONE_BANNER_UNTIL_NEXT_LOGIN";
	private static final String WATCHLIST_REGION_DEFAULTS_IMPORTED = "WATCHLIST_REGION_DEFAULTS_IMPORTED";
	private static final String WATCHLIST_RESERVED_IDS_IMPORTED = "WATCHLIST_RESERVED_IDS_IMPORTED";

	private static final String WATCH_LIST_CHANGE_TIMESTAMP = "WATCH_LIST_CHANGE_TIMESTAMP";

	private static final String BULLETINS = "BULLETINS";
	private static final String LAST_READ_BULLETIN_ID = "LAST_READ_BULLETIN_ID";
	private static final String TIME_ZONE = "TIME_ZONE";
	private static final String GCM_REGISTRATION_ID = "gcm_registration_id";
	private static final String GCM_REGISTRATION_VERSION = "gcm_registration_version";
	private static final String SIMPLIFIED_ORDER_ENTRY_MODE = "SIMPLIFIED_ORDER_ENTRY_MODE";

	/**	Keys known to this storage.
	 */
	public static Set<String> knownKeys = new HashSet<>(Arrays.asList(
			"initialized", BULLETINS, LAST_READ_BULLETIN_ID, TIME_ZONE, "LAST_ACTIVE_ACTIVITY",
			"layouts", GCM_REGISTRATION_ID, GCM_REGISTRATION_VERSION
	));

	@Override
	public void setPortfolioRibbonDropdownOpened(boolean v) {
		prefs.putBoolean("PORTFOLIO_RIBBON_DROPDOWN_OPENED", v);
	}

	@Override
	public boolean isPortfolioRibbonDropdownOpened() {
		return prefs.getBoolean("PORTFOLIO_RIBBON_DROPDOWN_OPENED", false);
	}

	@Override
	public void setShowCancelledOrdersOnOrdersScreen(boolean v) {
		prefs.putBoolean("SHOW_CANCELLED_ORDERS_ON_ORDERS_SCREEN", v);
	}

	@Override
	public boolean isShowCancelledOrdersOnOrdersScreen() {
		// Defaults to true, so cancelled orders show until turned off; migrateShowAllOrders may
		// seed this key from app config before any user choice exists.
		return prefs.getBoolean("SHOW_CANCELLED_ORDERS_ON_ORDERS_SCREEN", true);
	}

	@Override
	public void setShowFilledOrdersOnOrdersScreen(boolean v) {
		prefs.putBoolean("SHOW_FILLED_ORDERS_ON_ORDERS_SCREEN", v);
	}

	@Override
	public boolean isShowFilledOrdersOnOrdersScreen() {
		return prefs.getBoolean("SHOW_FILLED_ORDERS_ON_ORDERS_SCREEN", true);
	}

	@Override
	public void setUnlimitedTradesGroupByAccount(boolean b) {
		prefs.putBoolean("UNLIMITED_TRADES_GROUP_BY_ACCOUNT", b);
	}

	@Override
	public boolean isUnlimitedTradesGroupByAccount() {
		return prefs.getBoolean("UNLIMITED_TRADES_GROUP_BY_ACCOUNT", false);
	}

	@Override
	public void setUnlimitedTradesGroupById(boolean b) {
		prefs.putBoolean("UNLIMITED_TRADES_GROUP_BY_ID", b);
	}

	@Override
	public boolean isUnlimitedTradesGroupById() {
		return prefs.getBoolean("UNLIMITED_TRADES_GROUP_BY_ID", true);
	}

	@Override
	public void setLastActiveFragment(Class fragment) {
		// Only the class name is stored, so the class must not be null; getLastActiveFragment
		// turns it back into a Class.
		prefs.putString("LAST_ACTIVE_FRAGMENT", fragment.getName());
	}

	@Override
	public Class getLastActiveFragment() {
		// The stored name is resolved with Class.forName; an empty value gives null, and a name no
		// longer matching a class is logged and also gives null.
		String name = prefs.getString("LAST_ACTIVE_FRAGMENT");
		try {
			return !CoreUtils.isEmpty(name) ? Class.forName(name) : null;
		} catch (ClassNotFoundException e) {
			MessageUtils.logError("last fragment class not matched existing class name!" + name);
			return null;
		}
	}

	@Override
	public void setLastTradeSortId(String id) {
		prefs.putString("LAST_TRADE_SORT_ID", id);
	}

	@Override
	public String getLastTradeSortId() {
		// With nothing stored, the id of the default trade sort method is returned.
		return prefs.getString("LAST_TRADE_SORT_ID", TradeSortMethod.Companion.getDefault().getId());
	}

	@Override
	public void setOptionExerciseSelectedFilterId(String id) {
		prefs.putString("OPTION_EXERCISE_SELECTED_FILTER_ID", id);
	}

	@Override
	public String getOptionExerciseSelectedFilterId() {
		// With nothing stored, the id of the default option filter is returned.
		return prefs.getString("OPTION_EXERCISE_SELECTED_FILTER_ID", OptionFilter.Companion.defaultFilter().getId());
	}

	// Returns the legacy stored index once and removes it, or -1 when absent
	@Override
	public int takeOptionExerciseSelectedFilterIndex() {
		if (prefs.hasKey("OPTION_EXERCISE_SELECTED_FILTER_INDEX")) {
			// The value is read before the key is removed; swapping the two steps would lose the
			// stored index.
			int index = prefs.getInt("OPTION_EXERCISE_SELECTED_FILTER_INDEX");
			prefs.remove("OPTION_EXERCISE_SELECTED_FILTER_INDEX");
			return index;
		}
		return -1;
	}

	@Override
	public void setOptionExerciseExpiringInDays(int days) {
		prefs.putInt("OPTION_EXERCISE_EXPIRING_IN_DAYS", days);
	}

	@Override
	public int getOptionExerciseExpiringInDays() {
		// Ten days is used when the user never chose a value.
		return prefs.getInt("OPTION_EXERCISE_EXPIRING_IN_DAYS", 10);
	}

	@Override
	public boolean isDisplayCashRows() {
		return prefs.getBoolean("display_cash_rows", true);
	}

	@Override
	public void setDisplayCashRows(boolean displayCashRows) {
		prefs.putBoolean("display_cash_rows", displayCashRows);
	}

	@Override
	public boolean isChartExchangeBannerDismissedByUser() {
		return prefs.getBoolean(IS_CHART_EXCHANGE_TIME_ZONE_BANNER_DISMISSED_BY_USER, false);
	}

	@Override
	public void setChartExchangeBannerDismissedByUser(boolean b) {
		prefs.putBoolean(IS_CHART_EXCHANGE_TIME_ZONE_BANNER_DISMISSED_BY_USER, b);
	}

	@Override
	public boolean isDoNotShowChartBannerUntilNextLogin() {
		return prefs.getBoolean(DO_NOT_SHOW_CHART_EXCHANGE_TIME_ZONE_BANNER_UNTIL_NEXT_LOGIN, false);
	}

	@Override
	public void setDoNotShowChartBannerUntilNextLogin(boolean b) {
		prefs.putBoolean(DO_NOT_SHOW_CHART_EXCHANGE_TIME_ZONE_BANNER_UNTIL_NEXT_LOGIN, b);
	}

	@Override
	public long getFirstTimeUserSeenChartBanner() {
		// -1 marks "never recorded"; hasFirstTimeUserSeenChartBanner checks the key itself, so a
		// stored -1 still counts as present.
		return prefs.getLong(FIRST_TIME_USER_SEEN_CHART_EXCHANGE_TIME_ZONE_BANNER_UTC_MILLIS, -1);
	}

	@Override
	public void setFirstTimeUserSeenChartBannerMillis(long millis) {
		prefs.putLong(FIRST_TIME_USER_SEEN_CHART_EXCHANGE_TIME_ZONE_BANNER_UTC_MILLIS, millis);
	}

	@Override
	public void clearFirstTimeUserSeenTime() {
		// After removal the getter falls back to -1 and hasFirstTimeUserSeenChartBanner returns
		// false.
		prefs.remove(FIRST_TIME_USER_SEEN_CHART_EXCHANGE_TIME_ZONE_BANNER_UTC_MILLIS);
	}

	@Override
	public boolean hasFirstTimeUserSeenChartBanner() {
		return prefs.hasKey(FIRST_TIME_USER_SEEN_CHART_EXCHANGE_TIME_ZONE_BANNER_UTC_MILLIS);
	}

	@Override
	public boolean isChartTimeZoneSetByUser() {
		return prefs.getBoolean(IS_CHART_EXCHANGE_TIME_ZONE_SETTING_SET_BY_USER, false);
	}

	@Override
	public void setChartTimeZoneSetByUser(boolean b) {
		prefs.putBoolean(IS_CHART_EXCHANGE_TIME_ZONE_SETTING_SET_BY_USER, b);
	}

	@Override
	public boolean isWatchlistRegionDefaultsImported() {
		return prefs.getBoolean(WATCHLIST_REGION_DEFAULTS_IMPORTED, false);
	}

	@Override
	public void setWatchlistRegionDefaultsImported(boolean b) {
		prefs.putBoolean(WATCHLIST_REGION_DEFAULTS_IMPORTED, b);
	}

	@Override
	public boolean isWatchlistReservedIdsImported() {
		return prefs.getBoolean(WATCHLIST_RESERVED_IDS_IMPORTED, false);
	}

	@Override
	public void setWatchlistReservedIdsImported(boolean b) {
		prefs.putBoolean(WATCHLIST_RESERVED_IDS_IMPORTED, b);
	}

	@Override
	public String getBottomMenuId() {
		// "BOTTOM_MENU_ID" and the legacy "bottom_menu_id" differ only in case and are separate
		// entries in prefs.
		return prefs.getString("BOTTOM_MENU_ID");
	}

	@Override
	public void setBottomMenuId(String id) {
		prefs.putString("BOTTOM_MENU_ID", id);
	}

	@Override
	public String getBottomMenuIdLegacy() {
		return prefs.getString("bottom_menu_id");
	}

	@Override
	public void setBottomMenuIdLegacy(String id) {
		prefs.putString("bottom_menu_id", id);
	}

	@Override
	public Class getLastActiveActivity() {
		// Same lookup as for the fragment: empty gives null, an unknown class name is logged and
		// gives null.
		String name = prefs.getString("LAST_ACTIVE_ACTIVITY");
		try {
			return !CoreUtils.isEmpty(name) ? Class.forName(name) : null;
		} catch (ClassNotFoundException e) {
			MessageUtils.logError("last activity class not matched existing class name!" + name);
			return null;
		}

	}

	@Override
	public void setLastActiveActivity(Class activityClass) {
		// The class must not be null, since only its name is stored.
		prefs.putString("LAST_ACTIVE_ACTIVITY", activityClass.getName());
	}


	@Override
	public void setLastActiveFragmentExtra(String extra) {
		prefs.putString("LAST_ACTIVE_FRAGMENT_EXTRA", extra);
	}

	@Override
	public String getLastActiveFragmentExtra() {
		return prefs.getString("LAST_ACTIVE_FRAGMENT_EXTRA");
	}

	@Override
	public Map getFeatureMaps() {
		// The feature getters read what features loaded in the constructor, while the save methods
		// pass prefs so features persists the new maps itself.
		return features.getCustomValues();
	}

	@Override
	public void putFeatureMap(String key, Map values) {
		features.saveUnderlyingSettings(getSettings(), key, values);
	}

	@Override
	public Map getFeatureMap(String key) {
		return features.getUnderlyingSettings(key);
	}

	@Override
	public void saveFeatureMaps(Map settings) {
		features.saveDalbeDex(getSettings(), settings);
	}

	@Override
	public Map getAllFeatureMaps() {
		return features.getDalbeDex();
	}

	@Override
	public void saveFeatureOverrides(Map settings) {
		features.saveCustomValues(getSettings(), settings);
	}

	@Override
	public boolean isBottomMenuEdited() {
		return prefs.getBoolean("BOTTOM_MENU_EDITED", false);
	}

	@Override
	public void setBottomMenuEdited(boolean b) {
		 prefs.putBoolean("BOTTOM_MENU_EDITED", b);
	}

	@Override
	public void setBottomMenuHasTransactions(boolean b) {
		prefs.putBoolean("BOTTOM_MENU_HAS_TRANSACTIONS", b);
	}

	@Override
	public boolean isBottomMenuHasTransactions() {
		return prefs.getBoolean("BOTTOM_MENU_HAS_TRANSACTIONS", false);
	}

	@Override
	public ParsedProperties getMessageStore() {
		return messages;
	}

	@Override
	public void setCcpScannersCloudMigrateDone(boolean b) {
			prefs.putBoolean(CCP_SCANNERS_CLOUD_MIGRATE_DONE, b);
	}

	@Override
	public boolean isCcpScannersCloudMigrateDone() {
		return prefs.getBoolean(CCP_SCANNERS_CLOUD_MIGRATE_DONE);
	}

	@Override
	public void setFenleMexMigrateDone(boolean b) {
			prefs.putBoolean(CCP_CLOUD_MIGRATE_DONE, b);
	}

	@Override
	public boolean isFenleMexMigrateDone() {
			return prefs.getBoolean(CCP_CLOUD_MIGRATE_DONE, false);
	}

	@Override
	public PreferencesWrapper getSettings() {
		return prefs;
	}

	public boolean isInitializedFromCloud() {
		// Read by isInitialized as an alternative to the local "initialized" flag.
		return prefs.getBoolean(INITIALIZED_FROM_CLOUD);
	}

	@Override
	public boolean isSearchFilterSelected(SecType type) {
		return searchFilters.contains(type);
	}

	@Override
	public void setSearchFilter(SecType type, boolean selected) {
		// Adding only when absent and removing only when present keeps each type in the list at
		// most once.
		if (selected && !searchFilters.contains(type))
			searchFilters.add(type);

		if (!selected && searchFilters.contains(type))
			searchFilters.remove(type);

		// The whole list is re-encoded and stored on every call, even when nothing changed.
		prefs.putString("SEARCH_FILTER", SecType.joinTypeCodes(searchFilters));
	}

	/**
	 * Each item must implement Serializable2 or the cast throws; the delimiter goes only between
	 * items, so two items a and b with ";" give "a;b" and an empty list gives "".
	 */
	public static String joinItems(List items, String delimiter) {
		StringBuilder result = new StringBuilder();
		for (Object item : items) {
			if (result.length() > 0)
				result.append(delimiter);

			String str = ((Serializable2) item)
					.serialize();

			result.append(str);
		}

		return result.toString();
	}

	public void loadLayouts() {
		// Layouts held in memory are cleared first, so an empty stored value leaves none rather
		// than the previous user's layouts.
		BaseLayoutManager.clearInstanceLayouts();
		String layoutData = this.prefs.getString("layouts");
		if(!CoreUtils.isEmpty(layoutData)) {
			BaseLayoutManager.restoreLayouts(layoutData);
		}
	}

	private void loadQuotePages() {
		// Cleared before loading so repeated loads do not append duplicates.
		quotePages.clear();
		String content = prefs.getString("quotes");
		MessageUtils.logInfo("UserPersistentStorage.initQuotePages() content=" + content);

		if (!CoreUtils.isEmpty(content)) {
			List<QuotePagePersistentItem> pages = QuotePagePersistentItem.deserializeList(content);
			MessageUtils.logWithFlag("UserPersistentStorage.initQuotePages:pages=" + pages, true);

			// Pages beyond QuotesPageTracker.MAX_PAGES are dropped, keeping the first ones in
			// stored order.
			if (pages != null && pages.size() > QuotesPageTracker.MAX_PAGES) {
				pages = pages.subList(0, QuotesPageTracker.MAX_PAGES);
			}

			quotePages.addAll(pages);
			// Loaded pages count as saved, so ensureQuotePages does not write them straight back.
			quotePages.clearDirty();
		} else {
			MessageUtils.logWithFlag("UserPersistentStorage.initQuotePages:no pages", true);
		}
	}

	@Override
	public void clearMessages() {
		this.messages.clear();
		// The emptied store is written at once, so the clear survives a restart.
		saveMessages();
	}

	@Override
	public boolean isQuotesDirty(boolean useDelay) {
		// "quotes_dirty" holds an elapsedRealtime mark; a missing key (-1) or 0 means clean. With
		// a mark at 100000 and now at 130000, the result is true without delay and false with
		// delay, since only 30000 ms passed.
		long quotesDirty = prefs.getLong("quotes_dirty", -1);
		return quotesDirty > 0 && (!useDelay || isTimestampStale(quotesDirty));
	}

	// Stale when at least a minute has passed or the elapsed clock went backwards
	public final boolean isTimestampStale(long quotesDirty) {
		long now = SystemClock.elapsedRealtime();

		// elapsedRealtime counts from boot, so after a reboot now can be smaller than the stored
		// mark and diff goes negative.
		long diff = now - quotesDirty;
		// The limit is 60 * 1000 = 60000 ms: a mark at 5000 becomes stale at 65000.
		return diff < 0 || diff >= 60 * 1000;
	}

	public void clearQuotesDirty() {
		// Removing the key makes isQuotesDirty false for both delay modes.
		prefs.remove("quotes_dirty");
	}

	@Override
	public void setChartZoom(float zoomLevel) {
		prefs.putFloat("CHART_ZOOM", zoomLevel);
	}

	@Override
	public float getChartZoom() {
		return prefs.getFloat("CHART_ZOOM", 1.0f);
	}

	@Override
	public String getNews2DefaultLanguage() {
		return prefs.getString("NEWS2_DEFAULT_LANGUAGE");
	}

	@Override
	public void setNews2DefaultLanguage(String defaultLanguage) {
		prefs.putString("NEWS2_DEFAULT_LANGUAGE", defaultLanguage);
	}

	@Override
	public boolean isBottomHelpPopupShown() {
		return prefs.getBoolean("BOTTOM_HELP_POPUP_SHOWN", false);
	}

	@Override
	public void setBottomHelpPopupShown(boolean b) {
		prefs.putBoolean("BOTTOM_HELP_POPUP_SHOWN", b);
	}

	@Override
	public int getBottomMenuHintCounter() {
		return prefs.getInt("BOTTOM_MENU_HINT_COUNTER", 0);
	}

	@Override
	public void setBottomMenuHintCounter(int i) {
		prefs.putInt("BOTTOM_MENU_HINT_COUNTER", i);
	}

	@Override
	public void setShownHomePage(boolean b) {
		prefs.putBoolean("SHOWN_HOME_PAGE", b);
	}

	@Override
	public boolean isShownHomePage() {
		return prefs.getBoolean("SHOWN_HOME_PAGE", false);
	}

	@Override
	public void setShownMidpriceHelp(boolean b) {
		prefs.putBoolean("SHOWN_MIDPRICE_HELP", b);
	}

	@Override
	public boolean isShownMidpriceHelp() {
		return prefs.getBoolean("SHOWN_MIDPRICE_HELP", false);
	}

	@Override
	public void setShownImpactWatchlistNotification(boolean b) {
		prefs.putBoolean("SHOWN_IMPACT_WATCHLIST_NOTIFICATION", b);
	}

	@Override
	public boolean isShownImpactWatchlistNotification() {
		return prefs.getBoolean("SHOWN_IMPACT_WATCHLIST_NOTIFICATION", true);
	}

	@Override
	public void setScannerMsgSeen(boolean b) {
		prefs.putBoolean("SCANNER_MSG_SEEN", b);
	}

	@Override
	public boolean isScannerMsgSeen() {
		return prefs.getBoolean("SCANNER_MSG_SEEN", false);
	}

	@Override
	public boolean showExchangeCodes() {
		// Both the cache manager must allow exchange codes and the user must not have hidden them.
		return Control.getInstance().getCacheManager().isExchangeCodesAllowed() && !prefs.getBoolean("HIDE_EXCHANGE_CODES", false);
	}

	@Override
	public void setShowExchangeCodes(boolean b) {
		// Stored inverted as a hide flag, so a missing key means the codes are shown.
		prefs.putBoolean("HIDE_EXCHANGE_CODES", !b);
	}

	@Override
	public void setQuoteDetailsTabs(String tabs) {
		prefs.putString("QUOTE_DETAILS_TABS", tabs);
	}

	@Override
	public String getQuoteDetailsTabs() {
		return prefs.getString("QUOTE_DETAILS_TABS");
	}

	@Override
	public boolean isQuoteDetailsShowPnlPerc() {
		return prefs.getBoolean("QUOTE_DETAILS_SHOW_PNL_PERC");
	}

	@Override
	public void setQuoteDetailsShowPnlPerc(boolean b) {
		prefs.putBoolean("QUOTE_DETAILS_SHOW_PNL_PERC", b);
	}

	public void setAllowScreenshots(boolean b) {
		prefs.putBoolean("ALLOW_SCREENSHOTS", b);
	}

	public boolean isAllowScreenshots() {
		return prefs.getBoolean("ALLOW_SCREENSHOTS", true);
	}

	@Override
	public String getTradeLaunchpadWatchlist() {
		return prefs.getString("TRADE_LAUNCHPAD_WATCHLIST");
	}

	@Override
	public void setTradeLaunchpadWatchlist(String data) {
		prefs.putString("TRADE_LAUNCHPAD_WATCHLIST", data);
	}

	@Override
	public void setPaperUserLoggedInAsApplicant(boolean b) {
		prefs.putBoolean("PAPER_USER_LOGGED_IN_AS_APPLICANT", b);
	}

	@Override
	public String getOrderLastUsedAllocation() {
		return prefs.getString("ORDER_LAST_USED_ALLOCATION");
	}

	@Override
	public void setOrderLastUsedAllocation(String method) {
		prefs.putString("ORDER_LAST_USED_ALLOCATION", method);
	}

	@Override
	public void decrementIbbotUserState() {
		// A missing key counts as 1, so the first call stores 0 and hasIbbotUserState turns false;
		// later calls go negative and it stays false.
		int counter = prefs.getInt("ibbot_userstate", 1);
		counter--;
		prefs.putInt("ibbot_userstate", counter);
	}

	@Override
	public boolean hasIbbotUserState() {
		int counter = prefs.getInt("ibbot_userstate", 1);
		return counter > 0;
	}

	@Override
	public String getPermissionTimestamp() {
		return prefs.getString("permission_timestamp");
	}

	@Override
	public void setPermissionTimestamp(String timestamp) {
		prefs.putString("permission_timestamp", timestamp);
	}

	@Override
	public String getWebAppUrl() {
		return prefs.getString("USER_ACCESS_RIGHTS_DATA");
	}

	@Override
	public void setWebAppUrl(String url) {
		prefs.putString("USER_ACCESS_RIGHTS_DATA", url);
	}

	@Override
	public void setPrivacyModeSnackbarMuted(boolean b) {
		prefs.putBoolean("PRIVACY_MODE_SNACKBAR_MUTED", b);
	}

	@Override
	public boolean isPrivacyModeSnackbarMuted() {
		return prefs.getBoolean("PRIVACY_MODE_SNACKBAR_MUTED", false);
	}

	@Override
	public void setLastSuccessCqePortalPendingTasks(long timestamp) {
		prefs.putLong("LAST_SUCCESS_CQE_PORTAL_PENDING_TASKS", timestamp);
	}

	@Override
	public long getLastSuccessCqePortalPendingTasks() {
		return prefs.getLong("LAST_SUCCESS_CQE_PORTAL_PENDING_TASKS", -1);
	}

	@Override
	public void setLastShownToastPendingTasks(long timestamp) {
		prefs.putLong("LAST_SHOWN_TOAST_PENDING_TASKS", timestamp);
	}

	@Override
	public long getLastShownToastPendingTasks() {
		return prefs.getLong("LAST_SHOWN_TOAST_PENDING_TASKS", -1);
	}

	@Override
	public void setLastShownCqeLoginMessages(long timestamp) {
		prefs.putLong("LAST_SHOWN_CQE_LOGIN_MESSAGES", timestamp);
	}

	@Override
	public long getLastShownCqeLoginMessages() {
		return prefs.getLong("LAST_SHOWN_CQE_LOGIN_MESSAGES", -1);
	}

	@Override
	public void setLastFyiResetTime(long time) {
		prefs.putLong("LAST_FYI_RESET_TIME", time);
	}

	@Override
	public long getLastFyiResetTime() {
		return prefs.getLong("LAST_FYI_RESET_TIME", 0L);
	}

	@Override
	public void ensureQuotePages(Runnable runnable) {
		// Both the list's own dirty flag and each page's flag are checked; every element must be a
		// QuotePagePersistentItem for the cast.
		boolean dirtyExists = false;
		for (Object page : quotePages) {
			if (((QuotePagePersistentItem) page).isDirty()) {
				dirtyExists = true;
				break;
			}
		}
		if (!quotePages.isDirty() && !dirtyExists) {
			// Nothing changed, so the runnable runs at once on the calling thread.
			if (runnable != null) runnable.run();
		} else {
			// Otherwise the runnable runs later on the worker thread, after the pages are written.
			saveQuotePages(quotePages, runnable);
		}
	}

	@Override
	public void setContractClarificationTimeStamp(String contractClarificationTimeStamp) {
		prefs.putString("CONTRACT_CLARIFICATION_TIME_STAMP", contractClarificationTimeStamp);
	}

	@Override
	public String getContractClarificationTimeStamp() {
		return prefs.getString("CONTRACT_CLARIFICATION_TIME_STAMP");
	}

	@Override
	public void saveLayouts() {
		String json = BaseLayoutManager.getInstance().serializeLayouts();
		// An empty serialization leaves the previously stored layouts in place.
		if ( CoreUtils.isNotEmpty( json ))
			prefs.putString("layouts", json);
	}

	@Override
	public void muteWebMessagesNow() {
		prefs.putLong("WEB_MSG_MUTE_TIME", System.currentTimeMillis());
	}

	@Override
	public Long getWebMsgMuteTime() {
		// Null means never muted; otherwise the wall-clock millis of the last muteWebMessagesNow.
		return prefs.containsKey("WEB_MSG_MUTE_TIME") ?
				new Long(prefs.getLong("WEB_MSG_MUTE_TIME")) :
				null;
	}

	@Override
	public void clearUserState() {
		// The default of true marks a new user; init forces simplified order entry while this flag
		// is still true.
		prefs.putBoolean("userstate", false);
	}

	@Override
	public boolean isUserState() {
		return prefs.getBoolean("userstate", true);
	}

	@Override
	public void setAllowAutoDelayed(boolean isAutoDelayed) {
		prefs.putBoolean("allow_auto_delayed", isAutoDelayed);
	}

	@Override
	public boolean isAllowAutoDelayed() {
		return prefs.getBoolean("allow_auto_delayed");
	}

	@Override
	public void setShownTooltips(String tooltips) {
		prefs.putString("SHOWN_TOOLTIPS", tooltips);
	}

	@Override
	public String getShownTooltips() {
		// Passed through CoreUtils.sanitize before being returned.
		return CoreUtils.sanitize(prefs.getString("SHOWN_TOOLTIPS"));
	}

	@Override
	public ManageableItemConfig getManageableItemConfig(String key) {
		// The caller's key is used directly as a prefs key; only a null string gives null, any
		// other content goes to the codec.
		String content = prefs.getString(key);
		if (content == null) {
			return null;
		}
		return ManageableItemCodec.parseConfig(content);
	}

	@Override
	public void setManageableItemConfig(String key, ManageableItemConfig config) {
		prefs.putString(key, ManageableItemCodec.serializeConfig(config));
	}

	@Override
	public int getQuotePageIndex() {
		return prefs.getInt("quote_page_index");
	}

	@Override
	public void setQuotePageIndex(int index) {
		prefs.putInt("quote_page_index", index);
	}

	public void saveFyiIntro(List values) {
		// Only the in-memory records change here; saveFyiIntroAsync is the path that writes prefs.
		fyiIntro.applyRecords(values);
	}

	public void saveFyiIntroAsync(List values) {
		// Records change on the caller's thread, while serialization happens later on the worker,
		// so the stored text reflects the state when the task runs.
		fyiIntro.saveRecords(values);

		WorkerThreadManager.getWorker().post(new Runnable() {
			@Override
			public void run() {
				String content = getFyiIntroStore(UserPersistentStorage.this).serialize();
				MessageUtils.logInfo("Saving saveFYIIntro: " + content);
				getPrefs(UserPersistentStorage.this).putString(FYI_INTRO_STORAGE_ID_2, content);
			}
		});
	}
	
	@Override
	public void setCdMktDataPanelExpanded(boolean expanded) {
		prefs.putBoolean("CD4_MKT_DATA_PANEL_EXPANDED", expanded);

	}

	@Override
	public boolean isCdMktDataPanelExpanded() {
		return prefs.getBoolean("CD4_MKT_DATA_PANEL_EXPANDED", false);
	}

	@Override
	public void setCdMktDataPanelUnderlyingTabSelected(boolean selected) {
		prefs.putBoolean("CD4_MKT_DATA_PANEL_UNDER_LYING_TAB_SELECTED", selected);
	}

	@Override
	public boolean isCdMktDataPanelUnderlyingTabSelected() {
		return prefs.getBoolean("CD4_MKT_DATA_PANEL_UNDER_LYING_TAB_SELECTED", false);
	}


	@Override
	public void setOptionsToolsOpened(boolean isOpen) {
		prefs.putBoolean("OPTIONS_TOOLS_OPENED", isOpen);
	}

	@Override
	public boolean isOptionsToolsOpened() {
		return prefs.getBoolean("OPTIONS_TOOLS_OPENED", false);
	}

	@Override
	public boolean isOrdanymdSeen() {
		return prefs.getBoolean("ORDANYMD_SEEN", false);
	}

	@Override
	public void setOrdanymdSeen(boolean b) {
		prefs.putBoolean("ORDANYMD_SEEN", b);
	}
	
	@Override
	public boolean isSimplifiedOrderEntryMode() {
		return prefs.getBoolean(SIMPLIFIED_ORDER_ENTRY_MODE, false);
	}
	
	@Override
	public void setSimplifiedOrderEntryMode(boolean value) {
		prefs.putBoolean(SIMPLIFIED_ORDER_ENTRY_MODE, value);
	}

	@Override
	public String getGcmRegistrationId() {
		// The id and its app version are read together while holding the prefs monitor.
		String registrationId;
		int registeredVersion;
		synchronized (prefs) {
			registrationId = prefs.getString(GCM_REGISTRATION_ID, "");
			// An empty or missing id means no registration, so null is returned.
			if ( CoreUtils.isEmpty( registrationId ))
				return null;

			// Integer.MIN_VALUE stands for "no version stored" and is not expected to equal a real
			// version code, so such an id is ignored.
			registeredVersion = prefs.getInt(GCM_REGISTRATION_VERSION, Integer.MIN_VALUE);
		}
		int currentVersion = BaseUIUtil.getAppVersionCode();
		// A saved id from version 41 read by version 42 gives null, so the caller registers again.
		if (registeredVersion != currentVersion) {
			MessageUtils.logWithFlag(String.format("UserPersistentStorage: ignoring saved GCM reg ID since App version changed [%s -> %s], is required new registration.",
					registeredVersion, currentVersion), true);
			return null;
		}

		return registrationId;
	}

	@Override
	public void setHasOptionPermission(boolean b) {
		prefs.putBoolean(HAS_OPTION_PERMISSION, b);
	}

	@Override
	public boolean hasOptionPermission() {
		// Defaults to true until the permission is recorded as missing.
		return prefs.getBoolean(HAS_OPTION_PERMISSION, true);
	}

	@Override
	public void setPushNotificationsEnabled(boolean isEnabled) {
		prefs.putBoolean(PUSH_NOTIFICATIONS_ENABLED, isEnabled);
	}

	@Override
	public boolean isPushNotificationsEnabled() {
		return prefs.getBoolean(PUSH_NOTIFICATIONS_ENABLED, true);
	}

	@Override
	public boolean isRecurringInvestment() {
		return prefs.getBoolean("RECURRING_INVESTMENT", false);
	}

	@Override
	public void setRecurringInvestment(boolean b) {
		prefs.putBoolean("RECURRING_INVESTMENT", b);
	}

	@Override
	public LinkedHashSet<String> expandedSections() {
		return readIdSet("CD_EXPANDED_SECTIONS");
	}

	@Override
	public void setExpandedSections(LinkedHashSet<String> ids) {
		writeIdSet("CD_EXPANDED_SECTIONS", ids);
	}

	@Override
	public LinkedHashSet<String> expandedPartitionSections() {
		return readIdSet("CD_EXPANDED_PARTITION_SECTIONS");
	}

	@Override
	public void setExpandedPartitionSections(LinkedHashSet<String> ids) {
		writeIdSet("CD_EXPANDED_PARTITION_SECTIONS", ids);
	}

	@Override
	public boolean portfolioFieldsEnabled() {
		return prefs.getBoolean("CD_PORTFOLIO_FIELDS_ENABLED", true);
	}

	/** A stored comma-separated id list as a modifiable ordered set (empty when nothing is stored). */
	public LinkedHashSet<String> readIdSet(String key) {
		LinkedHashSet<String> ids = new LinkedHashSet<>();
		String value = prefs.getString(key);
		if (CoreUtils.isNotEmpty(value)) {
			// Empty pieces are skipped and duplicates keep their first position: "b,,a,b" becomes
			// [b, a].
			for (String id : value.split(",")) {
				if (!id.isEmpty()) {
					ids.add(id);
				}
			}
		}
		return ids;
	}

	public void writeIdSet(String key, Collection<String> ids) {
		// Null is stored as "", which readIdSet turns into an empty set; ids must not contain
		// commas or they come back split.
		prefs.putString(key, ids == null ? "" : String.join(",", ids));
	}

	@Override
	public boolean isTradeActionsExpanded() {
		return prefs.getBoolean("TRADE_ACTIONS_EXPANDED", true);
	}

	@Override
	public void setTradeActionsExpanded(boolean b) {
		prefs.putBoolean("TRADE_ACTIONS_EXPANDED", b);
	}

	@Override
	public boolean isImpactOrderEntryPricePanelExpanded() {
		return prefs.getBoolean("IMPACT_ORDER_ENTRY_PRICE_PANEL_EXPANDED", true);
	}

	@Override
	public void setImpactOrderEntryPricePanelExpanded(boolean b) {
		prefs.putBoolean("IMPACT_ORDER_ENTRY_PRICE_PANEL_EXPANDED", b);
	}

	@Override
	public boolean isTradingPermissionOptionsTapped() {
		return  prefs.getBoolean("TRADING_PERMISSION_OPTIONS_TAPPED", false);

	}

	@Override
	public void setTradingPermissionOptionsTapped(boolean b) {
		prefs.putBoolean("TRADING_PERMISSION_OPTIONS_TAPPED", b);
	}

    @Override
    public void setPaperAccountNoLongerPreviewAccepted(boolean b) {
			prefs.putBoolean("PAPER_ACCOUNT_NO_LONGER_PREVIEW_ACCEPTED", b);
    }

    @Override
    public boolean isPaperAccountNoLongerPreviewAccepted() {
        return prefs.getBoolean("PAPER_ACCOUNT_NO_LONGER_PREVIEW_ACCEPTED", false);
    }

 	@Override
	public void markInitialized() {
		this.prefs.putBoolean("initialized", true);
	}
	
	@Override
	public boolean isInitialized() {
		// True when either the local flag set by markInitialized or the cloud flag is stored as
		// true.
		return this.prefs.getBoolean("initialized")
			|| isInitializedFromCloud();
	}
	
	@Override
	public boolean isSupported() {
		return true;
	}

	public static void init(String userKey, Context context) {
		// A non-empty key replaces any existing instance, logging an error if one was already set;
		// an empty key clears the instance.
		if ( CoreUtils.isNotEmpty(userKey) ) {
			if (instance != null) MessageUtils.logError("User persistent storage is already initialized!");
			instance = new UserPersistentStorage(userKey, context);
			MessageUtils.logWithFlag("SharedPersistentStorage.init(): " + instance, true);
		} else {
			resetInstance();
		}

		// Runs after the instance is set or cleared, because it reads that instance and skips the
		// user part when it is null.
		migrateWebSections();		

		PersistentSettingsApi settings = getInstance();
		if (UserPersistentStorage.instance != null) {
			// While the new-user state is still set, simplified order entry is forced on every
			// init; afterwards the stored choice is only logged.
			if (UserPersistentStorage.instance.isUserState()) {
				if (DebugSettings.getInstance().isEnabled()) {
					MessageUtils.logWithFlag("UserPersistentStorage.init: new user, forced \"Order Entry Simplified view to ON\"", true);
				}
				UserPersistentStorage.instance.setSimplifiedOrderEntryMode(true);
			} else {
				if (DebugSettings.getInstance().isEnabled()) {
					MessageUtils.logWithFlag(String.format("UserPersistentStorage.init: \"%s\"",
							settings.isSimplifiedOrderEntryMode() ? "Order Entry Simplified view" : "Order Entry Complex View"), true);
				}
			}
		}

		// Called last, after the instance for this user has been set.
		FeaturesHelper.initialize();
	}
	
	public static void resetInstance() {
		MessageUtils.logWithFlag("User persistent storage reset! "
		+ instance
		, true);						
		// The counter cache is cleared together with the instance, so counters from one user do
		// not carry over to the next.
		CounterMgr.clearCache();
		instance = null;
	}

	/**
	 * Thrown by getOrThrowInstance when no user storage exists.
	 */
	public static class NoUserPersistentStorageException extends Exception {}

	@Override
	public void setCounters(String countersJson) {
		prefs.putString("COUNTERS", countersJson);
	}

	@Override
	public String getCounters() {
		return prefs.getString("COUNTERS");
	}

	@Override
	public JSONObject getAbFeaturesCache() {
		try {
			// Returns null both when nothing is stored and when the stored text is not valid JSON;
			// the parse error is only printed.
			String content = prefs.getString("AB_FEATURES_CACHE");
			return CoreUtils.isNotEmpty(content) ? new JSONObject(content) : null;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public void setAbFeaturesCache(JSONObject value) {
		// Passing null removes the cache key instead of storing an empty value.
		if (value != null) {
			prefs.putString("AB_FEATURES_CACHE", value.toString());
		} else {
			prefs.remove("AB_FEATURES_CACHE");
		}
	}

	@Override
	public long getLastLoginTime() {
		return prefs.getLong("LAST_LOGIN_TIME", 0);
	}

	@Override
	public void setLastLoginTime(long value) {
		prefs.putLong("LAST_LOGIN_TIME", value);
	}

	@Override
	public void setAccountId(String accountId) {
		prefs.putString("ALLOCATION_ACCOUNT", accountId);
	}

	@Override
	public String getAllocationAccount() {
		return prefs.getString("ALLOCATION_ACCOUNT");
	}

	@Override
	public void setPortfolioExtraData(String data) {
		prefs.putString("PORTFOLIO_EXTRA_DATA", data);
	}

	@Override
	public boolean isCustomerMode() {
		return prefs.getBoolean("CUSTOMER_MODE", false);
	}

	// The cloud lists must be synced until the migration to them is done.
	@Override
	public boolean needsCcpSync() {
		return !isFenleMexMigrateDone();
	}

	@Override
	public String newsBaseUrl() {
		return prefs.getString("NEWS2_BASE_URL");
	}

	@Override
	public void setNewsBaseUrl(String url) {
		prefs.putString("NEWS2_BASE_URL", url);
	}

	@Override
	public boolean skipHomepagePreload() {
		return prefs.getBoolean("SKIP_HOMEPAGE_PRELOAD", false);
	}

	@Override
	public void setPersistentLogin(boolean value) {
		prefs.putBoolean("PERSISTENT_LOGIN", value);
	}

	@Override
	public void setTermsAccepted(boolean value) {
		prefs.putBoolean("TERMS_ACCEPTED", value);
	}

	@Override
	public boolean isOpenInRoot() {
		return prefs.getBoolean("OPEN_IN_ROOT", false);
	}

	/**
	 * Throws NoUserPersistentStorageException instead of returning null when no user storage
	 * exists.
	 */
	public static PersistentSettingsApi requireInstance() {
		return getOrThrowInstance();
	}

	// Use for non-failing getters
	public static PersistentSettingsApi getInstance() {
		return instance;
	}
	
	/**
	 * SneakyThrows lets the checked exception leave the method without being declared.
	 */
	@SneakyThrows
	public static UserPersistentStorage getOrThrowInstance() {
		UserPersistentStorage result = peekInstance();
		if (result == null)
			throw new NoUserPersistentStorageException();

		return result;
	}
	
	/**
	 * Same value as getInstance but typed as the concrete class, for callers needing its public
	 * fields.
	 */
	public static UserPersistentStorage peekInstance() {
		return instance;
	}

	@Override
	public void saveQuotePages(List quotePages, Runnable onSaved) {
		persistQuotePages(quotePages, false, onSaved);
	}

	@Override
	public void saveSectionMap(Map fields) {
		// The in-memory map changes at once; the serialized sections are written later on the
		// worker.
		sections.setSectionChecked(fields);
		saveOrderedSectionsAsync();
	}
	
	@Override
	public Map getSectionMap() { return this.sections.getSectionChecked(); }
	
	@Override
	public LinkedHashSet getSectionSet() {
		return this.sections.getExtraIds();
	}
	
	@Override
	public LinkedHashSet getOrderedSectionSet() {
		return this.sections.getEnabledIds();
	}

	@Override
	public void setSectionSet(LinkedHashSet sections) { this.sections.setExtraIds(sections); }
	@Override
	public void setOrderedSectionSet(LinkedHashSet sections) { this.sections.setEnabledIds(sections); }

	@Override
	public void setRecurringTransactions(boolean b) {
		prefs.putBoolean("RECURRING_TRANSACTIONS", b);
	}

	@Override
	public boolean isRecurringTransactions() {
		return prefs.getBoolean("RECURRING_TRANSACTIONS", false);
	}

	@Override
	public void setScannerFilters(String id, String filter) {
		// The id is appended without a separator, so id "7" uses key "SCANNER_FILTERS7".
		prefs.putString("SCANNER_FILTERS" + id, filter);
	}

	@Override
	public String getScannerFilters(String id) {
		return prefs.getString("SCANNER_FILTERS" + id);
	}

	public static boolean isWebSectionKey(String key) {
		// The new format uses "CD4_WEB_2_SECTIONS_", which does not start with this prefix, so
		// migrated entries are not picked up again.
		return key.startsWith("CD4_WEB_SECTIONS");
	}

	public static String stripWebSectionPrefix(String key) {
		// Every occurrence of the prefix is removed, not only the leading one:
		// "CD4_WEB_SECTIONSportfolio" gives "portfolio".
		return key.replace("CD4_WEB_SECTIONS", "");
	}

	// Widget tag followed by ":1" when it is in the stored list, ":0" otherwise
	public static String webSectionEntry(List tokens, String widgetTag) {
		// With tokens [a, c], tag "a" gives "a:1" and tag "b" gives "b:0".
		return new StringBuilder().append(widgetTag).append(":").append(tokens.contains(widgetTag) ? "1" : "0").toString();
	}

	public String getWebSection(String tag) {
		return prefs.getString("CD4_WEB_2_SECTIONS_" + tag);
	}

	@Override
	public void setWebSection(String tag, String value) {
		prefs.putString("CD4_WEB_2_SECTIONS_" + tag, value);
	}

	// Moves web sections stored under the old key prefix to the new key format
	public static void migrateWebSections() {
		PersistentStoreApi settings = SharedPersistentStorage.getInstance();
		// The time zone is also copied from user prefs to shared storage, but only when shared
		// storage has none yet.
		if (CoreUtils.isEmpty(settings.getTimeZone()) && instance != null) {
			settings.setTimeZone(instance.prefs.getString(TIME_ZONE));
		}

		UserPersistentStorage ups = UserPersistentStorage.instance;
		if ( ups != null ) {
			// Matching keys are collected into a list first, so migrateWebSection can remove keys
			// without touching the key set being streamed.
			List<String> webSections =
					ups.prefs.getKeys().
							stream().
							filter(UserPersistentStorage::isWebSectionKey).
							collect(Collectors.toList());

			if( webSections.isEmpty() )
				return;

			webSections.stream().
					map(UserPersistentStorage::stripWebSectionPrefix).
					forEach(tag -> migrateWebSection(ups, tag));
		}
	}

	public static void migrateWebSection(UserPersistentStorage ups, String tag) {
			// Turns the old comma list of enabled tags into one entry per known widget tag; with
			// old value "a,c" and widgets [a, b, c] the new value is "a:1,b:0,c:1".
			String value = ups.getStoredWebSection(tag);

			Collection<String> widgets = WebAppWidgetDescriptor.getWidgetTags(tag);
			// Tags in the old value that are not among the widgets are dropped; if the value or
			// widget list is null, the old key is left as it is.
			if ( value != null && widgets != null ) {
				List<String> tokens = Arrays.asList(value.split(","));

				ups.setWebSection(tag,
					widgets.stream().
					map( widgetTag -> webSectionEntry(tokens, widgetTag) ).
					collect(Collectors.joining(",")));
				// The old key is removed only after the new entry is written.
				ups.clearKeyIfPresent("CD4_WEB_SECTIONS" + tag);
			}			
	}
		
	public final String getStoredWebSection(String tag) {
		return prefs.getString("CD4_WEB_SECTIONS" + tag);
	}

	public static StringBuilder portfolioPageEntry(Pair pair) {
		// The first element must be a String; the pair ("summary", true) becomes "summary:true".
		return new StringBuilder().append((String) pair.first).append(":").append(pair.second);
	}

	public static StringBuilder joinEntries(StringBuilder builder, StringBuilder next) {
		// The first builder is appended to and returned, so reduce gathers every entry into it.
		builder.append(",");
		builder.append(next);
		return builder;
	}

	public static Pair parsePortfolioPage(String entry) {
		// Entries must contain a colon or parts[1] throws; Boolean.valueOf yields false for any
		// text other than "true", ignoring case.
		String[] parts = entry.split(":");
		return new Pair<>(parts[0], Boolean.valueOf(parts[1]));
	}

	public final void savePortfolioPages(StringBuilder builder) {
		prefs.putString("PORTFOLIO_PAGES", builder.toString());
	}

	@Override
	public Stream getPortfolioPages() {
		String content = prefs.getString("PORTFOLIO_PAGES");
		// Nothing stored gives an empty stream rather than null.
		if (CoreUtils.isEmpty(content)) {
			return Stream.empty();
		}
		return Arrays.stream(content.split(",")).map(entry -> parsePortfolioPage(entry));
	}

	@Override
	public void setPortfolioPages(Stream stream) {
		UserPersistentStorage storage = this;
		((Stream<Pair>) stream).map(pair -> portfolioPageEntry(pair))
				.reduce((builder, next) -> joinEntries(builder, next)).ifPresent(builder -> storage.savePortfolioPages(builder));
	}

	@Override
	public void clearCaches() {
		// Only memory is cleared; prefs still hold the quote pages for the next load.
		this.cachedPages.clear();
		this.quotePages.clear();
	}
	
	public void persistQuotePages(List items, boolean saveOnUpgrade, Runnable run) {
		MessageUtils.logInfo("  UserPersistentStorage.saveQuotePages(saveOnUpgrade=" + saveOnUpgrade + ")... items=" + items);
		
		// A new item is built from each input, so the reset and clearDirty below act on these
		// objects, not the caller's.
		DirtyTrackingList pagesCopy = new DirtyTrackingList();

		for (Object object: items) {
			QuotePagePersistentItem item = (QuotePagePersistentItem) object;
			pagesCopy.add(new QuotePagePersistentItem(item));
		}

		MessageUtils.logInfo("   pagesCopy=" + pagesCopy);
	
		// Watchlists in the live list that the new pages no longer contain are removed only when
		// they are also not valid.
		final List watchlistsToDelete = BaseUIUtil.filterTableList(this.quotePages, new ItemFilter<ScannerRecord>() {
			@Override
			public boolean accept(ScannerRecord item) {
				return item.getPageType() == QuotePageType.WATCHLIST && !pagesCopy.contains(item) && !item.isValid();
			}
		});

		// Scanners missing from the new pages are removed with no validity check.
		final List scannersToDelete = BaseUIUtil.filterTableList(this.quotePages, new ItemFilter<ScannerRecord>() {
			@Override
			public boolean accept(ScannerRecord item) {
				return item.getPageType() == QuotePageType.SCANNER && !pagesCopy.contains(item);
			}
		});
		
		List<QuotePagePersistentItem> watchlists = new ArrayList<>();
		List<QuotePagePersistentItem> scanners = new ArrayList<>();
		for (Object object : pagesCopy) {
			QuotePagePersistentItem item = (QuotePagePersistentItem) object;
			// Only pages that are both dirty and deletable are sent on as changed, after reset.
			if (item.isDirty() && item.isDeletable()) {
				item.reset();
				QuotePageType type = item.getPageType();
				if (type == QuotePageType.WATCHLIST) {
					watchlists.add(item);
				} else if (type == QuotePageType.SCANNER) {
					scanners.add(item);
				}
			}
		}

		// The new list starts clean, so ensureQuotePages sees nothing to save until it is edited
		// again.
		pagesCopy.clearDirty();
		// Changed lists are saved before the removals are sent.
		WatchlistToCcpStorageMgr.saveWatchList(watchlists, saveOnUpgrade);
		WatchlistToCcpStorageMgr.saveScanners(scanners);
		WatchlistToCcpStorageMgr.removeLocalWatchlists(watchlistsToDelete);
		WatchlistToCcpStorageMgr.removeScanners(scannersToDelete);

		// The snapshot is serialized and the live list is replaced on the calling thread, so
		// edits made after this call go to the new list.
		final String toWrite = QuotePagePersistentItem.serializeList(pagesCopy);
		// A separate list is handed to the worker so it checks favorites against these pages even
		// if the live list is replaced again.
		final List pagesSnapshot = new ArrayList<>(pagesCopy);
		setQuotePages(this, pagesCopy);

		WorkerThreadManager.getWorker().post(new Runnable() {
			@Override
			public void run() {
				MessageUtils.logInfo("    saveQuotePages().run() toWrite=" + toWrite);

				// The dirty mark is decided before the new text is stored, so the comparison sees
				// the previous "quotes" value.
				applyQuotePages(UserPersistentStorage.this, toWrite, pagesSnapshot);
				
				getPrefs(UserPersistentStorage.this).putString("quotes", toWrite);
				UserPersistentStorage.this.updateWatchListChangeTimestamp();

				// The callback runs on the worker thread after the write and the timestamp update.
				if (run != null) run.run();
			}
		});

	}

	public void updateWatchListChangeTimestamp() {
		// Wall-clock millis, unlike the quotes_dirty mark, which uses elapsedRealtime.
		prefs.putLong(WATCH_LIST_CHANGE_TIMESTAMP, System.currentTimeMillis());
	}

	public static void setQuotePages(UserPersistentStorage storage, DirtyTrackingList pagesCopy) {
		storage.quotePages = pagesCopy;
	}

	public static void applyQuotePages(UserPersistentStorage storage, String content, List pages) {
		storage.refreshQuotePages(content, pages);
	}

	public final void refreshQuotePages(String quotePages1, List<QuotePagePersistentItem> pages) {
		// When every page is a favorite, including an empty list, the dirty mark is cleared and
		// nothing else happens.
		if (allPagesSaved(pages)) {
			clearQuotesDirty();
			return;
		}

		// Clean storage is marked only when the new text differs from what is stored; storage that
		// is already dirty is marked again with the current time, which restarts the one-minute
		// delay.
		if (!isQuotesDirty(false)) {
			if (!CoreUtils.stringsEqual(quotePages1, prefs.getString("quotes"))) {
				markQuotesDirty();
			}
		} else {
			markQuotesDirty();
		}
	}

	public void markQuotesDirty() {
		// elapsedRealtime is used so isTimestampStale can measure the delay with the same clock.
		prefs.putLong("quotes_dirty", SystemClock.elapsedRealtime());
	}

	public boolean hasNonEmptyKey(final String key) {
		// The key must be non-empty and present in prefs.
		return CoreUtils.isNotEmpty(key) && prefs.hasKey(key);
	}

	public void clearKeyIfPresent(final String key) {
		if(hasNonEmptyKey(key)) {
			prefs.remove(key);
		}
	}

	@Override
	public DirtyTrackingList getQuotePages() {
		return this.quotePages;
	}

	public final boolean allPagesSaved(final List<QuotePagePersistentItem> pages) {
		// Returns false at the first page that is not a favorite, and true when every page is a
		// favorite or the list is empty.
		for (QuotePagePersistentItem item : pages) {
			if (item.isFavorite()) continue;
			return false;
		}
		return true;
	}

	@Override
	public QuotePersistentItem getCachedPage(final String cacheKey) {
		// An empty key returns null and nothing is cached.
		if (CoreUtils.isEmpty(cacheKey)) return null;

		QuotePersistentItem page = this.cachedPages.get(cacheKey);
		if (page == null) {
			// On a miss, the contract id and symbol are parsed from the key and the new page is
			// cached, so later calls get the same object.
			final int conId = ContractDescriptor.parseConId(cacheKey);
			final String symbol = ContractDescriptor.parseSymbol(cacheKey);
			page = new QuotePersistentItem(new ContractDescriptor(conId, symbol));
			this.cachedPages.put(cacheKey, page);
		}

		return page;
	}
	
	public final void loadOrderedSections() {
		String data = prefs.getString("ORDERED_CD_SECTIONS");
		// Stored data is loaded only when present, so the section store keeps its defaults
		// otherwise.
		if (!CoreUtils.isEmpty(data)) {
			this.sections.load(data);
		}
	}

	@Override
	public void saveOrderedSectionsAsync() {
		// Serialization happens on the worker when the task runs, so it includes changes made
		// after this call.
		WorkerThreadManager.getWorker().post(new Runnable() {
			@Override
			public void run() {
				CdSectionIdsStorage store = getSectionStore(UserPersistentStorage.this);
				String content = store.serialize();
				getPrefs(UserPersistentStorage.this).putString("ORDERED_CD_SECTIONS", content);
			}
		});
	}

	public UserPersistentStorage(final String usernameKey, Context context) {
		// Every load below reads prefs, so it must be opened first.
		prefs = new PreferencesWrapper(storageName(usernameKey), context);

		loadQuotePages();
		loadBulletin();
		MessageUtils.logWithFlag("User persistent init!", true);
		loadLayouts();

		loadMessages();
		// Runs after loadMessages, so the saved content is the loaded messages with the new entry
		// put on top.
		applyNewUserDefaults();
		loadNavExpansions();
		
		loadFyiIntro();
		loadSearchFilter();
		loadOrderedSections();		

		// Feature maps read from the same prefs, opened above.
		features.load(getSettings());

		migrateShowAllOrders();

		EventBus.INSTANCE.initializeDefaults(this);

		// Chart time zone setup runs only when that feature is enabled.
		if (AllowedFeatures.isChartTimeZoneEnabled()) {
			initChartTimeZone();
			initExistingUserFlag();
		}

		// Runs before anything in this constructor marks the storage initialized, so it applies
		// only to storage that was never initialized.
		markMfundTooltipShown();
		initScreenshotSetting();
	}

	public final void markMfundTooltipShown() {
		if(!isInitialized()) {
			// A fresh storage marks this tooltip as already shown, so it is not displayed.
			TooltipType.saveAsShown(TooltipType.MFUND_EXCHANGE_AD, this);
		}
	}

	public final void initExistingUserFlag() {
		// Only new users get false; the getter defaults to true, so everyone else counts as
		// existing.
		if (BaseTwsPlatform.getUpgradeState() == BaseTwsPlatform.UpgradeState.NEW_USER) {
			setWasExistingUserBeforeChartBanner(false);
		}
	}

	@Override
	public void setWasExistingUserBeforeChartBanner(boolean existing) {
		prefs.putBoolean(WAS_EXISTING_USER_BEFORE_CHART_EXCHANGE_TIME_ZONE_BANNER_ADDED, existing);
	}

	@Override
	public boolean isWasExistingUserBeforeChartBanner() {
		return prefs.getBoolean(WAS_EXISTING_USER_BEFORE_CHART_EXCHANGE_TIME_ZONE_BANNER_ADDED, true);
	}

	public final void migrateShowAllOrders() {
		// The app config value seeds both order keys, but only keys not already set, so user
		// choices are kept.
		if (AppConfig.instance.hasKey("SHOW_ALL_ORDERS")) {
			if (!prefs.hasKey("SHOW_FILLED_ORDERS_ON_ORDERS_SCREEN")) {
				prefs.putBoolean("SHOW_FILLED_ORDERS_ON_ORDERS_SCREEN", AppConfig.instance.getBoolean("SHOW_ALL_ORDERS"));
			}
			if (!prefs.hasKey("SHOW_CANCELLED_ORDERS_ON_ORDERS_SCREEN")) {
				prefs.putBoolean("SHOW_CANCELLED_ORDERS_ON_ORDERS_SCREEN", AppConfig.instance.getBoolean("SHOW_ALL_ORDERS"));
			}
		}
	}

	@Override
	public boolean isFeedBackTooltipShown() {
		return prefs.getBoolean("FEED_BACK_TOOLTIP_SHOWN", false);
	}

	@Override
	public void setFeedBackTooltipShown(boolean v) {
		prefs.putBoolean("FEED_BACK_TOOLTIP_SHOWN", v);
	}

	@Override
	public boolean isPrivacyModeTooltipShown() {
		return prefs.getBoolean("PRIVACY_MODE_TOOLTIP_SHOWN", false);
	}

	@Override
	public void setPrivacyModeTooltipShown(boolean v) {
		prefs.putBoolean("PRIVACY_MODE_TOOLTIP_SHOWN", v);
	}

	@Override
	public void setAllocationGroupsExpandState(String selected) {
		// The value is sanitized on write; the getter returns it as stored.
		prefs.putString("ALLOCATION_GROUPS_EXPAND_STATE", CoreUtils.sanitize(selected));
	}

	@Override
	public String getAllocationGroupsExpandState() {
		return prefs.getString("ALLOCATION_GROUPS_EXPAND_STATE");
	}

	@Override
	public void setAllocationGroupsSecondaryExpandState(String selected) {
		prefs.putString("ALLOCATION_GROUPS_SECONDARY_EXPAND_STATE", CoreUtils.sanitize(selected));
	}

	@Override
	public String getAllocationGroupsSecondaryExpandState() {
		return prefs.getString("ALLOCATION_GROUPS_SECONDARY_EXPAND_STATE");
	}

	@Override
	public void saveMessages() {
		String content = this.messages.serialize();
		this.prefs.putString( "messages", content );
	}

	public final void loadNavExpansions() {
		String content = this.prefs.getString("nav_expansions");
		if (CoreUtils.isNotEmpty(content)) this.navExpansions.load(content);
	}
	
	public final void loadFyiIntro() {
		String content = this.prefs.getString(FYI_INTRO_STORAGE_ID_2);
		MessageUtils.logInfo("UserPersistentStorage.initFYIIntro() content=" + content);

		if (!CoreUtils.isEmpty(content)) {
			this.fyiIntro.load(content);
		}
	}

	public final void loadMessages() {
		String content = this.prefs.getString( "messages");
		if (CoreUtils.isNotEmpty(content)) this.messages.load(content);
	}
	
	public final void loadSearchFilter() {
		String content = getSearchFilterString();

		MessageUtils.logInfo("UserPersistentStorage.initSearchFilter() content=" + content);
		searchFilters = SecType.parseTypes(content);
	}

	@Override
	public String getSearchFilterString() {
		String str = this.prefs.getString( "SEARCH_FILTER" );
		// A stored value, even an empty one, is returned as is; only a missing value falls back to
		// the restricted types.
		if ( str != null ) return str;

		return SecType.joinTypeCodes(SecType.getRestrictedTypes());
	}

	public final void loadBulletin() {
		String content = this.prefs.getString( LAST_READ_BULLETIN_ID );
		// A ReadBulletinsData is always built, even when nothing is stored.
		this.lastBulletin = new ReadBulletinsData(content);
	}

	@Override
	public void setLastBulletin(ReadBulletinsData collection ) {
		// The data is persisted first and then kept in memory for getBulletin.
		String content = collection.serialize();
		this.prefs.putString( LAST_READ_BULLETIN_ID, content );
		this.lastBulletin = collection;
	}

	@Override
	public ReadBulletinsData getBulletin() {
		return this.lastBulletin;
	}

	public final void initChartTimeZone() {
		// An existing choice is kept; the default is chosen only when no id is stored.
		if (getChartTimeZoneTypeId() != null) {
			return;
		}
		// New users on non-internal builds get EXCHANGE; upgraded users and internal builds get
		// LOCAL.
		ChartTimeZoneType value = BaseTwsPlatform.getUpgradeState() == BaseTwsPlatform.UpgradeState.NEW_USER && !AllowedFeatures.isInternalBuild()
				? ChartTimeZoneType.EXCHANGE : ChartTimeZoneType.LOCAL;
		setChartTimeZoneTypeId(value.getId());
	}

	@Override
	public String getChartTimeZoneTypeId() {
		return prefs.getString("CHART_TIME_ZONE_TYPE_ID");
	}

	@Override
	public void setChartTimeZoneTypeId(String id) {
		prefs.putString("CHART_TIME_ZONE_TYPE_ID", id);
	}

	public final void initScreenshotSetting() {
		// When the key is missing, both the user setting and app config are set to allow
		// screenshots.
		if (!hasNonEmptyKey("ALLOW_SCREENSHOTS")) {
			setAllowScreenshots(true);
			AppConfig.instance.setAllowScreenshots(true);
		}
	}

	private void applyNewUserDefaults() {
		// Only new users get this default entry, which is saved at once.
		if (BaseTwsPlatform.getUpgradeState() == BaseTwsPlatform.UpgradeState.NEW_USER) {
			messages.put("US_STOCKS_IN_SHARES", "");
			saveMessages();
		}
	}

	public static String storageName(String usernameKey) {
		// The user key is appended to a fixed prefix, so each user key gets its own storage name.
		return "sab.gt.app.persistance.storage." + usernameKey;
	}

	/**
	 * Static helpers used by the worker Runnables to reach the instance's fields.
	 */
	public static CdSectionIdsStorage getSectionStore(UserPersistentStorage fromIt) {
		return fromIt.sections;
	}

	public static IntroStorage getFyiIntroStore(UserPersistentStorage fromIt) {
		return fromIt.fyiIntro;
	}

	public static PreferencesWrapper getPrefs(UserPersistentStorage fromIt) {
		return fromIt.prefs;
	}
}
