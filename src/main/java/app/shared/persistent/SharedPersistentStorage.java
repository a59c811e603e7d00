/*
 * Keeps app-wide state as serialized strings in one preferences wrapper, and keeps web app files,
 * cached media and shared images under the app's files directory. The constructor restores each
 * piece in a fixed order, mostly through restoreFromStorage, which passes the stored string to a
 * Loadable's load and logs decode failures instead of throwing. Writes go through saveState, which
 * serializes a Serializable2 under its key: some callers run it on the calling thread, others post
 * it to the worker thread. The static instance is set and cleared only by setInstance and
 * destroyInstance, and getLogUploadUrl reads it. The messages map doubles as a generic flag and
 * value store behind isFlagSet, getStoredValue and their siblings.
 */
package app.shared.persistent;

import app.config.AppServices;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.connection.auth2.LoadedTokenData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.contract2.ContractDescriptor;
import app.intro.IntroStorage;
import app.shared.activity.login.MaintenanceManager;
import app.webapp.Loadable;
import app.webapp.ParsedProperties;
import app.webapp.Serializable2;
import text.CoreUtils;
import app.auth.token.StTokenController;
import app.watchlist.QuotePersistentItem;

import login.UserCredentialsForDemoEmail;

import shared.app.BaseClient;
import shared.app.BaseTwsPlatform;
import shared.app.MiscUrlChecker;
import shared.app.WorkerThreadManager;
import app.shared.ui.ScrollablePricePanel;
import app.shared.ui.table.BaseLayoutManager;

import utils.DirtyTrackingList;
import utils.ExceptionReporter;
import utils.MessageUtils;
import utils.UrlEncoder;
import utils.UrlUtils;

/**
 * Base implementation of the persistent store.
 * Restores its own and delegated state from the preferences wrapper and saves it back.
 */
public abstract class SharedPersistentStorage extends CloseAllPositionsStore implements PersistentStoreApi, PersistentStoreBase {

    // msg/dialogs

    public final ParsedProperties messages = new ParsedProperties() {
        // Messages and flags share this map: a key present with an empty value counts as a set
        // flag, so presence, not content, is what most callers test.
        @Override
        public PropertyParser getParser() {
            return pairParser;
        }
    };

    /**
     * Holds keys of dialogs already shown; markDialogShown stores an empty value and hasDialog
     * only tests that the key is present.
     */
    public final ParsedProperties dialogs = new ParsedProperties() {
        @Override
        public PropertyParser getParser() {
            return pairParser;
        }
    };

    /**
     * Restored under "pre_checked_dialogs" and cleared, together with messages and dialogs, in
     * resetMessagesAndDialogs.
     */
    public final ParsedProperties preCheckedDialogs = new ParsedProperties() {
        @Override
        public PropertyParser getParser() {
            return pairParser;
        }
    };
    /**
     * The constructor does not restore this singleton; restoreFeatureIntro has to be called
     * separately before its saved state is visible.
     */
    public final FeatureIntroManager featureIntro = FeatureIntroManager.getInstance();

    public final DataAvailabilityStore dataAvailability = new DataAvailabilityStore();

    public final SslStatusStore conmanSsl = new SslStatusStore();

    public final MiscUrlStorage miscUrls = new MiscUrlStorage();
    public final DemoUsersStorage demo = new DemoUsersStorage();
    public final KnownUsersStorage knownUsers = new KnownUsersStorage();

    public final IntroStorage newIntro = new IntroStorage();
    /**
     * Maps each alias to its source filename, while the content itself lives in the web app
     * storage directory under a file named by the alias.
     */
    public final ParsedProperties webAppFiles = new ParsedProperties() {
        @Override
        public PropertyParser getParser() {
            return pairParser;
        }
    };

    /**
     * Not final because saveQuotes replaces the whole list; its dirty flag tells
     * runWhenQuotesReady whether a save is still pending.
     */
    public DirtyTrackingList quotes = new DirtyTrackingList();
    /**
     * Lazily filled by getSessionEntry and keyed by contract key strings; it is never written to
     * storage and only clearSessionCache empties it.
     */
    public final Map sessionCache = new HashMap<>();

    /**
     * Every serialized record of this class lives under a string key in this wrapper, named
     * "sab.gt.app.persistance.storage".
     */
    public final PreferencesWrapper storage;

    /**
     * Each token store receives a callback that re-saves that store under its own key, and these
     * keys must match the ones used by the matching restore methods, or a saved token would not be
     * found on the next start.
     */
    public final TokenStorage tst = new TokenStorage("TST: ", new Runnable() {
        @Override
        public void run() {
            saveState(tst, "tst");
        }
    });
    public final TokenStorage stStorage = new TokenStorage(StTokenController.tagPrefix, new Runnable() {
        @Override
        public void run() {
            saveState(stStorage, "st_storage");
        }
    });
    public final PstTokenStorage pstStorage = new PstTokenStorage("PST: ", new Runnable() {
        @Override
        public void run() {
            saveState(pstStorage, "pst_storage");
        }
    });
    public final TokenStorage sstStorage = new TokenStorage("SST: ", new Runnable() {
        @Override
        public void run() {
            saveState(sstStorage, "sst_storage");
        }
    });

    /**
     * The constructor does not assign this; it stays null until setInstance is called, so static
     * callers like getLogUploadUrl must handle null.
     */
    public static SharedPersistentStorage instance;

    public final Context context;


    /**
     * AppConfig.init runs first because later steps such as migratePstKey and
     * restoreTradeButtonFlags read AppConfig.instance; migrateNewUserDefaults runs after
     * restoreMessages and restoreDialogs so its new-user marks are added to the restored maps
     * rather than being replaced by them.
     */
    public SharedPersistentStorage(Context context) {
        this.context = context;
        AppConfig.init(context);
        storage = new PreferencesWrapper("sab.gt.app.persistance.storage", context);
        restoreQuotes();
        restoreMessages();
        restoreDialogs();
        migrateNewUserDefaults();
        restorePreCheckedDialogs();
        restoreDataAvailability();
        restoreConmanSsl();
        restoreLayouts();
        restoreMiscUrls();
        restoreDemo();
        restoreKnownUsers();
        restoreWebAppFiles();
        restoreTstStorage();
        restoreStStorage();
        migratePstKey();
        restoreSstStorage();
        restoreTradeButtonFlags();
        initNewIntro();
        cleanupSocialSharedStorage();
    }

    /**
     * Only drops the static reference; tasks already posted to the worker still hold this object
     * and still write to storage.
     */
    public static void destroyInstance() {
        MessageUtils.logDebug("SharedPersistentStorage.destroy(): " + instance, true);
        instance = null;
    }

    public static File getDir(Context context, String name) throws IOException {
        return getDir(context, name, true);
    }

    /**
     * With create false the returned File may not exist. When mkdirs fails, the exception message
     * shows the parent files directory, not the directory that was requested.
     */
    public static File getDir(Context context, String name, boolean create) throws IOException {
        File filesDir = context.getFilesDir();
        File dir = new File(filesDir, name);
        if (!dir.exists() && create) {
            if (!dir.mkdirs()) {
                throw new IOException("unable to create storage dir: " + filesDir.getCanonicalPath());
            }
        }
        return dir;
    }

    /**
     * FileOutputStream truncates an existing file, so the file ends up holding exactly these
     * bytes; close runs in finally even if write fails.
     */
    public static void writeBytesToFile(byte[] bytes, File file) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(bytes);
            out.flush();
        } finally {
            out.close();
        }
    }

    public static SharedPersistentStorage getInstance() {
        return instance;
    }

    public static void setInstance(SharedPersistentStorage inst) {
        MessageUtils.logDebug("SharedPersistentStorage.instance(): " + inst, true);
        instance = inst;
    }

    /**
     * Without an instance the URL is read through MiscUrlStorage's static reader; a null result
     * from either path falls back to the fixed default.
     */
    public static String getLogUploadUrl() {
        SharedPersistentStorage storage = getInstance();
        String dirUrl = storage == null ? MiscUrlStorage.readLogUploadUrl() : storage.miscUrls.getMiscUrl("log_upload");
        return dirUrl == null ? getDefaultLogUploadUrl() : dirUrl;
    }

    /**
     * The config is loaded only as a side effect when it exists; the returned address is fixed and
     * does not depend on it.
     */
    public static String getDefaultLogUploadUrl() {
        AppConfig config = AppConfig.instance;
        if (config != null) {
            config.ensureLoaded();
        }
        return "https://misc.trading.example/java/tws/log/loguploadbundle.pl";
    }

    /**
     * Reads in 128-byte chunks until read returns -1, so an empty file yields an empty array; a
     * missing file throws FileNotFoundException from the constructor.
     */
    public static byte[] readFileBytes(File file) throws IOException {
        byte[] result;
        try (FileInputStream in = new FileInputStream(file); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[128];
            while (true) {
                int read = in.read(buffer);
                if (read == -1) {
                    break;
                }
                out.write(buffer, 0, read);
            }
            result = out.toByteArray();
        }
        return result;
    }

    /**
     * Depth-first so that directories are emptied before their own delete; listFiles returns null
     * for plain files, which ends the recursion. The boolean result of delete is ignored, so a
     * failed delete is only noticed if it throws.
     */
    public final void deleteRecursively(File file) {
        File[] contents = file.listFiles();
        if (contents != null) {
            for (File file1 : contents) {
                deleteRecursively(file1);
            }
        }

        try {
            file.delete();
        } catch (Exception e) {
            MessageUtils.logWarning("SharedPersistentStorage.deleteFilesRecursively can't delete file: " + file + ". Cause: " + e.getMessage());
        }
    }

    /**
     * Note the argument order: value first, key second, reversed from putString.
     */
    public void saveToStore(String val, String key) {
        storage.putString(key, val);
    }

    /**
     * getDir creates the cache directory if it is missing; the result is false when the file does
     * not exist or cannot be removed.
     */
    public boolean deleteCachedImage(String filename) throws IOException {
        File storageDir = getDir(context, "cached_image_storage");
        File file = new File(storageDir, filename);

        return file.delete();
    }


    /**
     * Serializes and writes on the calling thread; callers wanting background writes post this
     * call to the worker themselves.
     */
    public void saveState(Serializable2 so, String key) {
        saveToStore(so.serialize(), key);
    }

    public boolean deleteCachedVideo(String filename) throws IOException {
        File storageDir = getDir(context, "cached_video_storage");
        File file = new File(storageDir, filename);

        return file.delete();
    }

    public void saveDialogs() {
        saveState(dialogs, "dialogs");
    }

    /**
     * Only the first demo user is used; an empty or null list gives null.
     */
    public UserCredentialsForDemoEmail getDemoCredentials() {
        List<UserCredentialsForDemoEmail> users = demo.getUsers();
        return MessageUtils.isEmptyCollection(users)
                ? null
                : users.get(0);
    }

    public void saveCachedVideo(String filename, byte[] data) throws IOException {
        File storageDir = getDir(context, "cached_video_storage");
        File path = new File(storageDir, filename);
        writeBytesToFile(data, path);
    }

    @Override
    public void saveFeatureIntro() {
        saveState(featureIntro, "feature_intro");
    }

    @Override
    public void onLogout() {
        clearPermanent();
        AppConfig.instance.setRoUname(null);
        AppConfig.instance.setEnableReadOnlyLogin(false);
    }

    /**
     * Replaces the whole demo list with at most one entry, so a null account empties it; memory
     * changes at once while the write happens later on the worker thread.
     */
    public void saveDemoAccount(final UserCredentialsForDemoEmail account) {
        List<UserCredentialsForDemoEmail> users = new ArrayList<UserCredentialsForDemoEmail>();
        if (account != null) {
            users.add(account);
        }
        demo.setUsers(users);
        WorkerThreadManager.getWorker().post(new Runnable() {
            @Override
            public void run() {
                saveState(demo, "demo");
            }
        });
    }

    /**
     * getBytes and readWebAppFile's new String both use the platform default charset, so text
     * round-trips as long as that default stays the same.
     */
    public void saveWebAppText(String alias, String filename, String data) {
        saveWebAppFile(alias, filename, data.getBytes());
    }

    /**
     * The file is written before the alias map changes, so an IOException leaves webAppFiles and
     * its stored record untouched; the alias is used directly as the file name.
     */
    public void saveWebAppFile(String alias, String filename, byte[] data) {
        try {
            File storageDir = getDir(context, "sab.gt.app.web_app_storage");
            File file = new File(storageDir, alias);
            writeBytesToFile(data, file);
            webAppFiles.put(alias, filename);
            String newestRecord = webAppFiles.serialize();
            storage.putString("web_app_files", newestRecord);
        } catch (IOException e) {
            MessageUtils.logError("Error saving file: name=" + alias + ": " + e, e);
        }
    }

    @Override
    public boolean shouldShowLogin() {
        return !AppConfig.instance.getResetQuotes();
    }

    public String getDemoValue(String name) {
        return demo.findPasswordByEmail(name);
    }

    /**
     * Every call re-serializes and writes the whole messages map on the calling thread.
     */
    @Override
    public void putMessage(String key, String msg) {
        messages.put(key, msg);
        saveMessages();
    }

    @Override
    public void addDataAvailability(String curency, String type, boolean available) {
        // Changes memory only; saveDataAvailability must be called to persist the new item.
        dataAvailability.addItem(new DataAvailabilityPersistentItem(curency, type, available));
    }

    @Override
    public PstTokenStorage getPstStorage() {
        return pstStorage;
    }

    public String getWebAppFileSource(String alias) {
        return (String) webAppFiles.get(alias);
    }


    /**
     * Runs only while the platform reports a new user, so first-time users start with the
     * "US_STOCKS_IN_SHARES" dialog marked shown and the matching flag set.
     */
    public final void migrateNewUserDefaults() {
        if (BaseTwsPlatform.getUpgradeState() == BaseTwsPlatform.UpgradeState.NEW_USER) {
            markDialogShown("US_STOCKS_IN_SHARES");
            putEmptyMessage("US_STOCKS_IN_SHARES");
        }
    }

    /**
     * Returns null when no user store exists, DataAvailabilityPersistentItem.DEFAULT when the user
     * store allows auto delayed data, whatever is stored, and otherwise the stored item, which may
     * also be null.
     */
    @Override
    public DataAvailabilityPersistentItem getAvailability(String currency, String type) {
        final PersistentSettingsApi api = UserPersistentStorage.getInstance();
        if (api == null) {
            MessageUtils.logError("Error: no UserPersistentStorage");
            return null;
        } else {
            return api.isAllowAutoDelayed()
                    ? DataAvailabilityPersistentItem.DEFAULT
                    : dataAvailability.findItem(currency, type);
        }
    }

    public final void restoreConmanSsl() {
        restoreFromStorage(conmanSsl, "conman_ssl");
    }

    @Override
    public TokenStorage getSstStorage() {
        return sstStorage;
    }

    public final void restoreDataAvailability() {
        restoreFromStorage(dataAvailability, "data_availability");
    }

    @Override
    public void setSecondFactorFlag(int value) {
        storage.putInt("SECOND_FACTOR_SMS_DIALOG", value);
    }

    public final void restoreDemo() {
        restoreFromStorage(demo, "demo");
    }

    public final void restoreDialogs() {
        restoreFromStorage(dialogs, "dialogs");
    }

    @Override
    public void clearSessionCache() {
        sessionCache.clear();
    }

    public void restoreFeatureIntro() {
        restoreFromStorage(featureIntro, "feature_intro");
    }

    @Override
    public String getConmanSsl() {
        return conmanSsl.serialize();
    }

    public final void restoreKnownUsers() {
        restoreFromStorage(knownUsers, "known_users");
    }

    /**
     * Static layouts are cleared first, so a missing or empty record leaves no layouts at all
     * rather than stale ones.
     */
    public void restoreLayouts() {
        BaseLayoutManager.clearInstanceLayouts();

        String layouts = storage.getString("layouts");
        if (!CoreUtils.isEmpty(layouts)) {
            BaseLayoutManager.restoreLayouts(layouts);
        } else {
            MessageUtils.logDebug("'" + "layouts" + "' storage is empty", true);
        }
    }

    /** Drops the read-only access data: the permanent (PST) token. */
    @Override
    public void clearReadOnlyData() {
        clearPermanent();
    }

    /**
     * The token is cleared only when a valid one exists; the log line records whether anything was
     * removed.
     */
    @Override
    public void clearPermanent() {
        final boolean hadValidToken = pstStorage.hasValidToken();

        if (hadValidToken) {
            pstStorage.clearToken();
        }

        MessageUtils.logDebug("Permanent cleared:" + hadValidToken, true);
    }

    @Override
    public boolean hasMessage(String msgKey) {
        return messages.containsKey(msgKey);
    }

    @Override
    public void putEmptyMessage(String msgKey) {
        putMessage(msgKey, "");
    }

    /**
     * isFlagSet, hasPersistedValue and hasMessage are the same key-presence test, so a value
     * written with setStoredValue also reads as a set flag, and clearFlag removes that value.
     */
    @Override
    public boolean isFlagSet(String key) {
        return hasMessage(key);
    }

    @Override
    public boolean hasPersistedValue(String key) {
        return hasMessage(key);
    }

    @Override
    public void clearFlag(String key) {
        messages.remove(key);
        saveMessages();
    }

    @Override
    public String getStoredValue(String key) {
        return getMessage(key);
    }

    @Override
    public void setStoredValue(String key, String value) {
        putMessage(key, value);
    }

    public final void restoreMessages() {
        restoreFromStorage(messages, "messages");
    }

    /**
     * Without saved values the panel starts expanded at position 0.
     */
    @Override
    public ScrollablePricePanel.ScrollState getScrollablePricePanelState() {
        final boolean expanded = storage.getBoolean("scrollable_price_panel_expanded", true);
        final int position = storage.getInt("scrollable_price_panel_position", 0);

        return new ScrollablePricePanel.ScrollState(expanded, position);
    }

    @Override
    public boolean isLiveDataEnabled() {
        return false;
    }

    /**
     * The trade button flag is written only when the config has no such key yet, so an existing
     * choice survives restarts; the nav-menu setting is forced on at each start while the upgrade
     * state is NEW_USER.
     */
    public void restoreTradeButtonFlags() {
        if (!AppConfig.instance.hasKey("TRADE_BUTTON_SELL_BUY")) {
            final boolean tradeButtonSellBuy = BaseTwsPlatform.isFeatureEnabled("830.a-928");
            AppConfig.instance.setTradeButtonSellBuy(tradeButtonSellBuy);
        }

        if (BaseTwsPlatform.getUpgradeState() == BaseTwsPlatform.UpgradeState.NEW_USER) {
            AppConfig.instance.setAuthKeyInNavmenu(true);
        }
    }

    @Override
    public TokenStorage getStStorage() {
        return stStorage;
    }

    public final void restoreMiscUrls() {
        restoreFromStorage(miscUrls, "miscUrls");
    }

    /**
     * An empty record leaves newIntro in its initial state.
     */
    public final void initNewIntro() {
        String record = storage.getString("NEW_INTRO_STORAGE_ID");
        MessageUtils.logInfo("UserPersistentStorage.initNewIntro() content=" + record);

        if (!CoreUtils.isEmpty(record)) {
            newIntro.load(record);
        }
    }

    @Override
    public String getTimeZone() {
        return storage.getString("TIME_ZONE");
    }

    public final void restorePreCheckedDialogs() {
        restoreFromStorage(preCheckedDialogs, "pre_checked_dialogs");
    }

    @Override
    public void setTimeZone(String timezoneId) {
        storage.putString("TIME_ZONE", timezoneId);
    }

    /**
     * Restores pst_storage first, so the old-file check sees any token that is already stored; any
     * failure, including reading the old file or building the token, is logged and swallowed so
     * the constructor continues.
     */
    public final void migratePstKey() {
        restoreFromStorage(pstStorage, "pst_storage");
        pstStorage.clearMarkedForRemoval();

        try {
            File oldTokenDataFile = new File(context.getFilesDir().getAbsolutePath() + "/raw_data");

            // Migration needs the old file, no valid token, non-empty data and a read-only user
            // name in the config; the token is built from the file bytes and that name.
            if (oldTokenDataFile.exists() && !pstStorage.hasValidToken()) {
                byte[] oldTokenData = readFileBytes(oldTokenDataFile);

                final String roUname = AppConfig.instance.getRoUname();
                if (oldTokenData != null && oldTokenData.length > 0 && CoreUtils.isNotEmpty(roUname)) {
                    final LoadedTokenData token =
                            AppServices.getInstance().getReadOnlyAccessController().buildPstToken(oldTokenData, roUname, "");

                    pstStorage.storeToken(token);
                    MessageUtils.logInfo(String.format("SharedPersistentStorage.initPstStorage: successfully migrated \"%s\" into key store.", token));
                } else {
                    MessageUtils.logError(String.format("SharedPersistentStorage.initPstStorage: failed to migrate PST key - %s",
                            CoreUtils.isEmpty(roUname) ? "RO user is missing" : "file exists but data is missing"));
                }
            } else if (oldTokenDataFile.exists()) {
                oldTokenDataFile.delete();
            }
        } catch (Throwable t) {
            MessageUtils.logError("SharedPersistentStorage.initPstStorage: failed to migrate PST key due file reading error", t);
        }
    }

    @Override
    public void logDataAvailabilityState() {
        logDataAvailability("MD Availability delayed data acceptance state:");
    }

    /**
     * clearDirty follows addAll so that a freshly loaded list is not treated as an unsaved change
     * by runWhenQuotesReady.
     */
    public final void restoreQuotes() {
        quotes.clear();

        String quotesRaw = storage.getString("quotes");
        if (!CoreUtils.isEmpty(quotesRaw)) {
            List<QuotePagePersistentItem> items = QuotePagePersistentItem.deserializeList(quotesRaw);
            quotes.addAll(items);
            quotes.clearDirty();
        } else {
            MessageUtils.logDebug("'" + "quotes" + "' storage is empty", true);
        }
    }

    @Override
    public void setScrollablePricePanelState(ScrollablePricePanel.ScrollState scrollState) {
        storage.putBoolean("scrollable_price_panel_expanded", scrollState.expanded);
        storage.putInt("scrollable_price_panel_position", scrollState.firstVisiblePosition);
    }

    public final void restoreSstStorage() {
        restoreFromStorage(sstStorage, "sst_storage");
    }

    public final void restoreStStorage() {
        restoreFromStorage(stStorage, "st_storage");
    }

    public final void restoreTstStorage() {
        restoreFromStorage(tst, "tst");
    }

    /**
     * The in-memory URLs change at once; persistence happens later on the worker thread.
     */
    @Override
    public void setMiscUrls(Map urls) {
        miscUrls.setUrls(urls);
        WorkerThreadManager.getWorker().post(new Runnable() {
            @Override
            public void run() {
                saveState(miscUrls, "miscUrls");
            }
        });
    }

    @Override
    public void markDialogShown(String key) {
        dialogs.put(key, "");
        saveDialogs();
    }

    /**
     * Unlike restoreFromStorage, this does not catch an exception thrown by load, so such a
     * failure reaches the constructor.
     */
    public final void restoreWebAppFiles() {
        String raw = storage.getString("web_app_files");
        if (CoreUtils.isNotEmpty(raw)) {
            webAppFiles.load(raw);
        }
    }

    @Override
    public int getQuotesPageIndex() {
        return AppConfig.instance.getQuotesPageIndex();
    }

    /**
     * The items are copied on the caller's thread so that later edits to the caller's list cannot
     * reach the snapshot. The field is swapped on the caller's thread and persisted on the worker
     * thread.
     */
    @Override
    public void saveQuotes(List quotes, Runnable callback) {
        // Each element must be a QuotePagePersistentItem, or the loop throws ClassCastException
        // before this.quotes changes. If the serialized list is empty, the previous "quotes"
        // record stays in storage. The callback runs on the worker thread after the write.
        final DirtyTrackingList newQuotes = new DirtyTrackingList();

        for (QuotePagePersistentItem quote : (List<QuotePagePersistentItem>) quotes) {
            newQuotes.add(new QuotePagePersistentItem(quote));
        }

        newQuotes.clearDirty();
        this.quotes = newQuotes;
        final String raw = QuotePagePersistentItem.serializeList(newQuotes);

        WorkerThreadManager.getWorker().post(new Runnable() {
            @Override
            public void run() {
                if (CoreUtils.isNotEmpty(raw)) {
                    storage.putString("quotes", raw);
                }

                if (callback != null) {
                    callback.run();
                }
            }
        });
    }

    public boolean isKnownUserMissing(KnownUsersStorage.UserGroup group) {
        return knownUsers.findMatchingUser(group) == null;
    }

    @Override
    public int getSecondFactorSmsDialog() {
        return storage.getInt("SECOND_FACTOR_SMS_DIALOG");
    }

    /**
     * Only web-scheme URIs are examined; the result is true when the sanitized path starts with
     * the web app storage directory's path, and false after any failure.
     */
    public boolean isWebAppUri(Uri uri) {
        if (!UrlUtils.isWebScheme(uri.getScheme())) {
            return false;
        } else {
            try {
                File storageDir = getDir(context, "sab.gt.app.web_app_storage");
                String appPath = CoreUtils.sanitize(uri.getPath()); // can be null in ill formed system urls
                return appPath.startsWith(storageDir.getPath());
            } catch (Throwable ex) {
                MessageUtils.logError("Failed to detect webapp storage", ex);
            }

            return false;
        }
    }

    @Override
    public void saveDataAvailability() {
        saveState(dataAvailability, "data_availability");
        logDataAvailability("MD Availability delayed data acceptance save:");
    }

    /**
     * Empty strings make restoreFromStorage treat these keys as empty on the next start, so
     * nothing is loaded for them.
     */
    public final void clearDemoAndKnownUsers() {
        saveToStore("", "known_users");
        saveToStore("", "demo");
    }

    @Override
    public void setQuotesPageIndex(int flag) {
        AppConfig.instance.setQuotesPageIndex(flag);
    }

    /**
     * Changes newIntro in memory only; saveNewIntro is the path that writes it to storage.
     */
    public void saveNewIntroList(List ids) {
        newIntro.applyRecords(ids);
    }

    /**
     * Checks only that the config holds a read-only user name, not whether pstStorage has a valid
     * token.
     */
    @Override
    public boolean hasPstKey() {
        return CoreUtils.isNotEmpty(AppConfig.instance.getRoUname());
    }

    /**
     * A null or empty record only logs and leaves the object as it was; an exception from load is
     * logged with the key, and the object keeps whatever state load left it in.
     */
    public void restoreFromStorage(final Loadable observer, final String key) {
        String serializedData = storage.getString(key);

        if (CoreUtils.isNotEmpty(serializedData)) {
            try {
                observer.load(serializedData);
            } catch (Exception e) {
                MessageUtils.logError(String.format("Failed to decode \"%s\"", key), e);
            }
        } else {
            MessageUtils.logDebug("'" + key + "' storage is empty", true);
        }
    }

    @Override
    public Map getMiscUrlsMap() {
        return miscUrls.copyUrls();
    }

    public String getWebAppFileUrl(String alias) {
        try {
            File storageDir = getDir(context, "sab.gt.app.web_app_storage");
            File file = new File(storageDir, alias);
            return file.exists() ? "file://" + file.getAbsolutePath() : null;
        } catch (IOException e) {
            MessageUtils.logError("error loading image: " + e, e);
        }

        return null;
    }

    /**
     * The entry is stored and the whole SSL store is written on the calling thread.
     */
    @Override
    public void addConmanSslEntry(long expiryMillis, String name, MiscUrlChecker.SslStatus status) {
        conmanSsl.putStatus(expiryMillis, name, status);
        saveConmanSsl();
    }

    /**
     * Joins item descriptions with commas, for example "a,b" for two items, and logs "empty" when
     * there are no items.
     */
    public final void logDataAvailability(String description) {
        StringBuilder dataKeeper = new StringBuilder();
        for (final DataAvailabilityPersistentItem item : (Collection<DataAvailabilityPersistentItem>) dataAvailability.getItems()) {
            if (dataKeeper.length() > 0) {
                dataKeeper.append(",");
            }
            dataKeeper.append(item.describe());
        }
        MessageUtils.logDebug(description + (dataKeeper.length() > 0 ? dataKeeper.toString() : "empty"), true);
    }

    @Override
    public PreferencesWrapper getSettings() {
        return storage;
    }

    @Override
    public TokenStorage getTstStorage() {
        return tst;
    }

    public String getMiscUrl(String key) {
        return miscUrls.getUrl(key);
    }

    /**
     * Only when saveUser reports a change is the store persisted, and saveDemoAccount then reduces
     * the list to its first user.
     */
    public void updateDemoAccount(UserCredentialsForDemoEmail credentials) {
        if (demo.saveUser(credentials)) {
            saveDemoAccount(getDemoCredentials());
        }
    }

    @Override
    public SslStatusStore.SslStatusEntry getConmanSslEntry(String conmanUrl) {
        return conmanSsl.findByName(conmanUrl);
    }

    @Override
    public void saveMessages() {
        saveState(messages, "messages");
    }

    public String getMiscUrlsText() {
        return miscUrls.getPassResetDirUrl();
    }

    @Override
    public void resetNewUserFlag() {
        AppConfig.instance.setFirstChartStudyPreselected(false);
    }

    public String getMiscUrlsPayload() {
        return miscUrls.getDefaultPassResetUrl();
    }

    public byte[] readCachedImage(String filename) throws IOException {
        File storageDir = getDir(context, "cached_image_storage");
        File file = new File(storageDir, filename);
        return readFileBytes(file);
    }

    /**
     * An empty key gives null; otherwise the first lookup builds an entry from the contract id and
     * symbol parsed out of the key and caches it, so later calls return the same object.
     */
    @Override
    public QuotePersistentItem getSessionEntry(String key) {
        if (CoreUtils.isEmpty(key)) {
            return null;
        }
        QuotePersistentItem value = (QuotePersistentItem) sessionCache.get(key);
        if (value == null) {
            int conId = ContractDescriptor.parseConId(key);
            String underlying = ContractDescriptor.parseSymbol(key);
            value = new QuotePersistentItem(new ContractDescriptor(conId, underlying));
            sessionCache.put(key, value);
        }
        return value;
    }

    public String readWebAppFile(String alias) throws IOException {
        File storageDir = getDir(context, "sab.gt.app.web_app_storage");
        File file = new File(storageDir, alias);
        byte[] data = readFileBytes(file);
        return new String(data);
    }

    /**
     * Memory is cleared before each save; if any step throws, the exception is reported and the
     * remaining saves and the maintenance reset are skipped.
     */
    public void resetMessagesAndDialogs() {
        try {
            messages.clear();
            dialogs.clear();
            preCheckedDialogs.clear();
            saveMessages();
            saveDialogs();
            savePreCheckedDialogs();
            // The fetched maintenance notices go with the stored messages.
            MaintenanceManager.getInstance().reset();
        } catch (Exception e) {
            ExceptionReporter.report(e);
        }
    }

    /**
     * An empty serialization does not overwrite the stored layouts.
     */
    @Override
    public void saveLayouts() {
        String layouts = BaseLayoutManager.getInstance().serializeLayouts();
        if (CoreUtils.isNotEmpty(layouts)) {
            storage.putString("layouts", layouts);
        }
    }

    /**
     * Added in memory at once and persisted later on the worker thread.
     */
    public void addKnownUser(KnownUsersStorage.UserGroup group) {
        knownUsers.addUser(group);
        WorkerThreadManager.getWorker().post(new Runnable() {
            @Override
            public void run() {
                saveState(knownUsers, "known_users");
            }
        });
    }

    public void saveConmanSsl() {
        saveState(conmanSsl, "conman_ssl");
    }

    @Override
    public boolean hasDialog(String key) {
        return dialogs.containsKey(key);
    }

    /**
     * Memory is cleared on the calling thread, and the stored records are emptied later on the
     * worker thread.
     */
    public void clearUserData() {
        knownUsers.getItems().clear();
        demo.getItems().clear();
        WorkerThreadManager.getWorker().post(() -> clearDemoAndKnownUsers());
    }

    /**
     * For input like "image/jpeg;x,DATA" the text between '/' and ';' gives ".jpeg" and DATA is
     * decoded; input without a comma is decoded whole as ".png". A prefix without ';' makes
     * substring throw, so the method returns null. Any failure gives null.
     */
    public Uri saveSocialSharedImage(String imgSource) {
        try {
            // the part before the comma, if present, holds the image type
            String[] parts = imgSource.split(",", 2);
            String ext = ".png";
            byte[] decodedString;
            if (parts.length == 2) {
                decodedString = UrlEncoder.decodeBytes(parts[1].getBytes());
                ext = "." + parts[0].substring(parts[0].indexOf("/") + 1, parts[0].indexOf(";"));
            } else {
                decodedString = UrlEncoder.decodeBytes(parts[0].getBytes());
            }

            File socialSharedDir = getDir(context, "sab.gt.app.social_shared");
            File file = new File(socialSharedDir, System.currentTimeMillis() + ext);
            // The canonical-path check makes sure the extension cannot place the file outside the
            // shared directory, for example through path separators.
            if (!file.getCanonicalPath().startsWith(socialSharedDir.getCanonicalPath() + File.separator)) {
                throw new IOException("invalid image type: " + ext);
            }
            writeBytesToFile(decodedString, file);
            // The content URI comes from the "sab.gt.fileprovider" authority, so other apps can
            // read the file through it.
            return FileProvider.getUriForFile(context, "sab.gt.fileprovider", file);
        } catch (Exception e) {
            MessageUtils.logError("SharedPersistentStorage.saveDataIntoSocialSharedStorage can't save file", e);
            return null;
        }
    }

    /**
     * With nothing dirty the callback runs at once on the calling thread; otherwise the current
     * list is copied and saved, and the callback runs later on the worker thread.
     */
    @Override
    public void runWhenQuotesReady(final Runnable callback) {
        if (!quotes.isDirty()) {
            if (callback != null) {
                callback.run();
            }
        } else {
            saveQuotes(quotes, callback);
        }
    }

    @Override
    public String getMessage(String msgKey) {
        return (String) messages.get(msgKey);
    }

    /**
     * getDir creates the directory, deleteRecursively then removes it and mkdir recreates it
     * empty, so shared images from earlier runs stop resolving after each start.
     */
    public void cleanupSocialSharedStorage() {
        try {
            File socialSharedDir = getDir(context, "sab.gt.app.social_shared");
            if (socialSharedDir.exists()) {
                deleteRecursively(socialSharedDir);
            }
            socialSharedDir.mkdir();
        } catch (Exception e) {
            MessageUtils.logError("SharedPersistentStorage.cleanupSocialSharedStorage can't cleanup directory", e);
        }
    }

    public void saveCachedImage(String filename, byte[] data) throws IOException {
        File storageDir = getDir(context, "cached_image_storage");
        File file = new File(storageDir, filename);
        writeBytesToFile(data, file);
    }

    /**
     * False when there is no user store or no matching item, and otherwise the item's own allowed
     * flag decides.
     */
    @Override
    public boolean isDataAvailable(String currency, String type) {
        DataAvailabilityPersistentItem item = getAvailability(currency, type);
        return item != null && item.isAllowed();
    }

    /**
     * A null URL or an unknown name counts as not enabled.
     */
    public boolean isConmanSslEnabled(String conmanUrl) {
        if (conmanUrl == null) {
            return false;
        } else {
            SslStatusStore.SslStatusEntry entry = conmanSsl.findByName(conmanUrl);
            return entry != null && entry.getStatus().isEnabled();
        }
    }

    /**
     * Records are applied right away, but serialization happens when the worker runs, so the write
     * also includes changes made after this call.
     */
    public void saveNewIntro(List records) {
        newIntro.saveRecords(records);
        WorkerThreadManager.getWorker().post(new Runnable() {
            @Override
            public void run() {
                final String rawContent = newIntro.serialize();
                MessageUtils.logInfo("Saving saveNewIntro: " + rawContent);
                storage.putString("NEW_INTRO_STORAGE_ID", rawContent);
            }
        });
    }

    @Override
    public List getQuotes() {
        return quotes;
    }

    /**
     * Clears all entries and writes the empty store on the calling thread.
     */
    public void clearConmanSsl() {
        conmanSsl.clearAll();
        saveConmanSsl();
    }

    public void savePreCheckedDialogs() {
        saveState(preCheckedDialogs, "pre_checked_dialogs");
    }

    // PersistentStoreBase: the shared (pre-user) store's watchlist, as WatchlistUtils reads it before a user store exists.

    @Override
    public DirtyTrackingList getQuotePages() {
        // Returns the live list, so its dirty flag reflects edits made through this reference.
        return quotes;
    }

    @Override
    public void saveQuotePages(List quotePages, Runnable onSaved) {
        saveQuotes(quotePages, onSaved);
    }

    @Override
    public void ensureQuotePages(Runnable runnable) {
        runWhenQuotesReady(runnable);
    }

    @Override
    public int getQuotePageIndex() {
        return getQuotesPageIndex();
    }

    @Override
    public void setQuotePageIndex(int index) {
        setQuotesPageIndex(index);
    }

    /** The shared store is no user's store: the first-login watchlist copy never targets it. */
    @Override
    public boolean isSupported() {
        return false;
    }

    @Override
    public boolean isInitialized() {
        // Defaults to false until markInitialized has written the flag.
        return storage.getBoolean("initialized", false);
    }

    @Override
    public void markInitialized() {
        storage.putBoolean("initialized", true);
    }
}
