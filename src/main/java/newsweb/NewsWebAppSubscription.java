/*
 * Drives a news web page shown in a web-driven host and mirrors its navigation state natively.
 * Page messages with source "native_header" go to one of two header parsers chosen by the News3
 * flag; they set or clear the current URL, record visited URLs in history together with their
 * title and source in historyEntries, and update the toolbar icon and the last query. While a
 * current URL is set, a back press is sent to the page as a "back" action carrying that URL
 * instead of the base behaviour. Clearing the current URL removes its history entry, restores the
 * BACK icon and refreshes the toolbar.
 */
package newsweb;

import android.util.Pair;

import androidx.fragment.app.Fragment;

import app.quote.QuoteDetailsParser;
import app.activity.base.ActivityHost;
import app.activity.base.BaseActivity;
import app.activity.webdriver.BackPressMessage;
import app.activity.webdriver.WebDrivenHost;
import app.activity.webdriver.WebDrivenHostView;
import app.activity.webdriver.WebDrivenSubscription;
import webdriver.WebViewUrlSpec;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppInitDataLogic;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppSubscription;
import sab.gt.activity.melneno.restapiwebapp.news2.BaseNewsFragment;
import app.shared.activity.base.BaseSubscription;
import app.shared.activity.login.LanguageManager;
import app.shared.ui.TwsToolbar;
import app.shared.web.WebAppParams;

import control.AllowedFeatures;

import text.CoreUtils;

import utils.MessageUtils;

import webdriver.RestWebAppType;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class NewsWebAppSubscription extends RestWebAppSubscription {

	/**
	 * URLs added by onRightField; every key removed from historyEntries during a clear comes from
	 * this set, and hasHistory reports whether it is non-empty.
	 */
	public Set history = new CopyOnWriteArraySet();
	public String lastQuery;
	public String currentUrl;

	/**
	 * Parser used when News3 is off: a right field becomes the current URL with the BACK icon, no
	 * right fields clears it.
	 */
	public QuoteDetailsParser headerListener = new QuoteDetailsParser() {
		@Override public void onNoRightFields() {
			resetUrl(NewsWebAppSubscription.this);
		}

		@Override public void onRightField(String url, String title, String source) {
			setCurrentUrl(NewsWebAppSubscription.this, url);
			setNavIcon(NewsWebAppSubscription.this, TwsToolbar.NavDefaultDrawable.BACK);

			refreshNav(NewsWebAppSubscription.this);
		}
	};

	/**
	 * Parser used when News3 is on: left fields set the current URL and icon, right fields build
	 * the history, and title changes update the query.
	 */
	public QuoteDetailsParser webAppListener = new QuoteDetailsParser() {

		@Override public void onNoLeftFields() {
			resetUrl(NewsWebAppSubscription.this);
		}

		@Override public void onNoRightFields() {
			clearHistory(NewsWebAppSubscription.this);
		}

		@Override public void onLeftField(String url, String title, String source) {
			setCurrentUrl(NewsWebAppSubscription.this, url);

			WebDrivenSubscription.LeftIconType type = WebDrivenSubscription.LeftIconType.getByCodeName(source);
			// A source unknown to LeftIconType falls back to the BACK icon.
			TwsToolbar.NavDefaultDrawable navIcon = type != null
				? type.navDrawable()
				: TwsToolbar.NavDefaultDrawable.BACK;

			setNavIconFrom(NewsWebAppSubscription.this, navIcon);
			refreshNavBar(NewsWebAppSubscription.this);
		}

		@Override public void onLeftMissing() {
			resetUrl(NewsWebAppSubscription.this);
		}

		@Override public void onRightMissing() {
			clearHistory(NewsWebAppSubscription.this);
		}

		@Override public void onRightField(String url, String title, String source) {

			addHistoryEntry( title, url, source );
			history.add( url );

			refreshNavState(NewsWebAppSubscription.this);
		}

		// A new run of right fields first drops every earlier history URL, so history only holds
		// the latest run.
		@Override public void onRightStart() {
			removeHistoryEntries(history);
			history.clear();

			refreshNavView(NewsWebAppSubscription.this);
		}

		@Override public void setTitle(String value) {

			// Only a changed value is stored and announced; "oil" followed by "oil" notifies once.
			if ( !CoreUtils.stringsEqual(value, getLastQuery(NewsWebAppSubscription.this)) ) {

				setLastQuery(NewsWebAppSubscription.this, value);
				notifyQueryChanged();
			}
		}
	};


	public static String getLastQuery(NewsWebAppSubscription news) { return news.lastQuery; }
	public static Set getHistory(NewsWebAppSubscription news) { return news.history; }

	public static void setLastQuery(NewsWebAppSubscription news, String query) { news.lastQuery = query; }
	public static void setCurrentUrl(NewsWebAppSubscription news, String url) { news.currentUrl = url; }

	public static void clearHistory(NewsWebAppSubscription news) { news.clearAllHistory(); }

	public static void resetUrl(NewsWebAppSubscription news) { news.clearCurrentUrl(); }

	public static void setNavIcon(NewsWebAppSubscription news, TwsToolbar.NavDefaultDrawable drawable) { news.setNavDrawable( drawable ); }

	public static void refreshNav(NewsWebAppSubscription news) { news.refreshToolbar(); }

	public static void setNavIconFrom(NewsWebAppSubscription news, TwsToolbar.NavDefaultDrawable drawable) { news.setNavDrawable( drawable ); }

	public static void refreshNavBar(NewsWebAppSubscription news) { news.refreshToolbar(); }
	public static void refreshNavView(NewsWebAppSubscription news) { news.refreshToolbar(); }
	public static void refreshNavState(NewsWebAppSubscription news) { news.refreshToolbar(); }




	public NewsWebAppSubscription(BaseSubscription.SubscriptionKey key, WebAppParams params) {
		super(key, params);
	}

	@Override public WebAppParams getRawParams() {

		// Throws NullPointerException if the base returns no params, so callers can rely on a
		// non-null value.
		return Objects.requireNonNull( super.getRawParams() );
	}

	/** The page's address is known (the web-driven base then loads it into the host view). */
	@Override public boolean onWebAppAction(WebViewUrlSpec spec) {

		WebDrivenHostView host = webDrivenHost();
		// When a current URL exists and the ActivityHost is being restored from saved state, the
		// spec is marked as not needing a reload and false is returned without calling the base;
		// any other case delegates.
		if (!hasCurrentUrl() || !(host instanceof ActivityHost) || ((ActivityHost)host).savedInstanceState() == null)
			return super.onWebAppAction(spec);
		spec.setReloadRequired(false);
		return false;
	}

	/** The page (re)started: its init clears the current URL. */
	@Override public void onWebAppLoaded(String url) {

		// Each page init clears the current URL, which also removes its history entry and puts
		// the BACK icon back.
		clearCurrentUrl();
		super.onWebAppLoaded(url);
	}

	/** The page asks to go back ("back" action). */
	@Override
	public void handleBack(BaseActivity mainActivity) {

		Fragment act = hostFragment();
		// Hosts other than a BaseNewsFragment ignore the back request entirely.
		if (!(act instanceof BaseNewsFragment))
			return;

		BaseNewsFragment fr = (BaseNewsFragment)act;
		// At the navigation root the web app is finished instead of going back.
		if ( !fr.isNavigationRoot() ) super.handleBack( mainActivity );
		else fr.onFinishWebApp();
	}

	/** A native function the page calls: COD_OPEN_FEEDBACK opens the feedback screen; others do nothing (no base hook). */
	public String callNativeFunction(String funcName) {

		if ( CoreUtils.stringsEqual(funcName, "COD_OPEN_FEEDBACK") ) {
			Fragment act = hostFragment();
			if (act instanceof BaseNewsFragment)
				((BaseNewsFragment)act).invokeNativeFeedback();
		}
		// Returns null for every function name, including COD_OPEN_FEEDBACK.
		return null;
	}

	public boolean hasCurrentUrl() { return CoreUtils.isNotEmpty(currentUrl); }
	public boolean hasHistory() { return !this.history.isEmpty(); }
	/**
	 * False while urlLogic is null; url must not be null, since startsWith is called on it.
	 */
	public boolean isWithinAppUrl(String url) { return this.urlLogic != null && url.startsWith( this.urlLogic.getUrlPrefix() ); }

	public final void dispatchNativeHeader(JSONObject data) {
		if (AllowedFeatures.isNews3Enabled() )
			this.webAppListener.parseResponse(data);
		else this.headerListener.parseResponse(data);
	}

	@Override
	public BackPressMessage getBackPressMessage() {

		// For current URL "a" the page receives {"action":"back","data":{"url":"a"}}; with no
		// current URL the base message is used.
		if( CoreUtils.isNotEmpty( currentUrl ) ) {
			JSONObject msgData = createBackMessage( currentUrl );
			String msg = msgData.toString();
			return new BackPressMessage(msg);
		}
		else return super.getBackPressMessage();
	}

	public final void updateNewsTitle() {
		Fragment host = hostFragment();
		if (host instanceof BaseNewsFragment)
			((BaseNewsFragment)host).updateTitle();
	}

	@Override public String processUrl(JSONObject json, String source) throws JSONException {

		// Locally handled sources stop here, ahead of the native_header and save checks.
		if ( handleUrlLocally( source ) ) return null;

		if ( CoreUtils.stringsEqual("native_header", source) ) {
			// Header parsing is run through runOnUi because it changes toolbar state.
			runOnUi( () -> dispatchNativeHeader(json) );
			return null;
		}

		else if ( CoreUtils.stringsEqual("save", source) ) {

			JSONObject json2 = json.optJSONObject( "data" );
			if ( json2 != null ) {
				// optBoolean yields false when "success" is absent, so only an explicit true
				// clears the current URL; a missing "data" object changes nothing.
				Boolean value = json2.optBoolean("success");
				boolean flag = MessageUtils.boolOrDefault(value, false);
				if (flag) clearCurrentUrl();
			}
			return null;
		}
		else return super.processUrl(json, source);
	}

	/** The back message for the page's current URL: its "back" action with the URL. */
	public JSONObject createBackMessage(String url) {
		JSONObject message = new JSONObject();
		// If put throws, the error is logged and the message is returned with whatever fields were
		// already set.
		try {
			message.put("action", "back").put("data", new JSONObject().put("url", url));
		} catch (JSONException e) {
			MessageUtils.logError("NewsWebAppSubscription back message: " + e);
		}
		return message;
	}

	/** The visited pages (title and source by URL) of the current section; the web-driven base keeps no history. */
	public final java.util.Map<String, Pair<String, String>> historyEntries = new java.util.concurrent.ConcurrentHashMap<>();

	public final void addHistoryEntry(String title, String url, String source) {
		if (url != null) {
			historyEntries.put(url, new Pair<>(title, source));
		}
	}

	public final void removeHistoryEntry(String url) {
		if (url != null) {
			historyEntries.remove(url);
		}
	}

	/**
	 * Elements are cast to String; null entries are skipped by removeHistoryEntry.
	 */
	public final void removeHistoryEntries(Set urls) {
		for (Object url : urls) {
			removeHistoryEntry((String) url);
		}
	}

	/**
	 * Entries are removed from the map before the set is emptied, since the set supplies the keys
	 * to remove.
	 */
	public final void clearAllHistory() {
		removeHistoryEntries(this.history);
		this.history.clear();

		refreshToolbar();
	}

	public final void clearCurrentUrl() {
		// Runs before currentUrl is nulled so the map entry under the old URL is found.
		removeHistoryEntry(this.currentUrl);
		this.currentUrl = null;

		setNavDrawable( TwsToolbar.NavDefaultDrawable.BACK );
		refreshToolbar();
	}

	public String getQueryText() {
		return this.lastQuery;
	}

	@Override public void onRelease() {

		// With News3 enabled, the current URL and history are kept across release.
		if (!AllowedFeatures.isNews3Enabled()) {
			clearCurrentUrl();
			clearAllHistory();
		}
		super.onRelease();
	}

	/**
	 * The title update runs through runOnUi, because setTitle can be reached from parsing.
	 */
	public void notifyQueryChanged() { runOnUi( this::updateNewsTitle ); }

	public static class SearchableNewsSubscription extends RestWebAppInitDataLogic {

		public SearchableNewsSubscription(WebDrivenHost actHost, WebAppParams params) {
			super( actHost, RestWebAppType.SEARCHABLE_NEWS, params );
		}

		// No RestWebAppUrlLogic hook reads these four; they are this page's own settings.
		public boolean isSearchable() { return true; }
		public boolean hasNavigation() { return true; }
		public boolean isPreloadEnabled() { return false; }

		public String getLanguages() {

			// Pair first is the main language and second the English one; "de" and "en" give
			// "de,en", while equal values give just "en".
			Pair<String, String> pair = LanguageManager.getLanguageDisplayPair();
			String englishLang = pair.second;
			String mainLang = pair.first;
			return !CoreUtils.stringsEqual(englishLang, mainLang)
				? mainLang + "," + englishLang
				: mainLang;
		}

		@Override
		public WebAppParams applyInitData(WebAppParams params) {

			WebAppParams result = super.applyInitData( params );

			final String baseUrl = result.getBaseUrl();

			// A base of "base" becomes "base#/", one already ending in "#/" is kept, and a null
			// base stays null.
			if (baseUrl != null) {
				String newBase = baseUrl.endsWith("#/")
					? baseUrl
					: baseUrl + "#/";
				result.setBaseUrl(newBase);
			}
			return result;
		}
	}
}
