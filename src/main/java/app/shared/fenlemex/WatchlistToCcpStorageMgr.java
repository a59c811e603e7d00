/*
 * Keeps the user's stored quote pages, watchlists and scanners, in step with the FenleMex storage
 * service: requests are built from local pages and sent through the Control singleton, and their
 * replies are merged back into UserPersistentStorage before a WatchlistListener is told. Session
 * state lives in static atomics and the subscribed ID list, cleared by resetState, while migration
 * and import flags are persisted. createLocalWatchlistMessage picks the first watchlist request of
 * a session, and snapshot, save and subscribe replies run through sendUpdate on a worker thread
 * into processWatchlistResponse. Imported and region default watchlists replace local watchlist
 * pages and are numbered from baseWatchlistId.
 */
package app.shared.fenlemex;

import api.LinkItem;
import api.LinkType;
import api.LinksListener;

import fenlemex.ScannerCallbackAdapter;
import fenlemex.ScannerRecord;
import fenlemex.ScannerStorageAction;
import fenlemex.ScannerStorageRequest;
import fenlemex.WatchlistStorageMessage;
import fenlemex.WatchlistStorageMessage.WatchlistStorageAction;

import app.command.ApiRequest;
import app.command.JsonCommand;

import app.config.AppServices;

import app.contract2.ContractDescriptor;

import control.AllowedFeatures;
import control.Control;
import control.LinksCacheManager;

import app.compat.AndroidResources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fix.message.ActionContext;
import fix.message.ApiMessage;
import fix.message.MessageUtil;
import fix.message.SettingsStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.quotes.QuotePage;
import app.quotes.QuotesDataHost;
import app.quotes.QuotesPageTracker;

import res.StringIds;

import app.rules.RuleSetStore;
import app.rules.ScannerContent;

import sab.gt.shared.activity.quotes.QuotePageType;
import shared.app.BaseTwsPlatform;
import shared.app.WorkerThreadManager;
import app.shared.persistent.AppConfig;
import app.shared.persistent.PersistentSettingsApi;
import app.shared.persistent.PersistentStoreBase;
import app.shared.persistent.QuotePagePersistentItem;
import app.shared.persistent.UserPersistentStorage;
import app.shared.ui.table.ItemFilter;
import app.shared.util.BaseUIUtil;

import ssoserver.RestWebAppSsoParamsMgr;

import fix.tag.FieldTags;

import text.CoreUtils;

import app.user.WatchlistUtils;

import utils.BaseLogger;
import utils.DirtyTrackingList;
import utils.MessageUtils;
import utils.StringCallback;

import app.watchlist.QuotePersistentItem;

/**
 * Static helpers plus nested listener types. The class is abstract and has no instance members, so
 * everything is reached through the class name. Mutable session state is held in the static
 * atomics and the subscribed ID list below, and resetState clears them as a group.
 */
public abstract class WatchlistToCcpStorageMgr {

    public static final BaseLogger logger = new BaseLogger("WatchlistToCcpStorageMgr");

    /**
     * When true, the watchlist and scanner paths add extra log lines about the decisions they
     * take. It changes no behavior.
     */
    public static boolean verbose = true;

    /**
     * Returns the same AtomicBoolean object as initialSetup, so a caller that sets it changes what
     * createLocalWatchlistMessage chooses.
     */
    public static AtomicBoolean getInitialSetupFlag() {
        return initialSetup;
    }

    // no-op callback used when nothing has to run after saving
    public static final Runnable noOpRunnable = new Runnable() {
        @Override public void run() { }
    };

    /**
     * Selects the library tab that openWatchlistLibrary should show. applyRegionDefaults asks for
     * SYSTEM after region defaults are imported on a path that has a listener.
     */
    public enum LibraryTab { USER, SYSTEM }

    /**
     * Listener whose callbacks all do nothing. It is used where a reply must still be processed
     * and persisted but no UI waits for it, and it is the fallback returned by getQuotesListener.
     */
    public static final WatchlistListener noOpListener = new WatchlistListenerAdapter();

    /**
     * Receives results of watchlist and scanner storage requests. Callbacks may arrive on a worker
     * thread, because sendUpdate posts there, or on the thread of the request callback.
     * createSyncListener wraps a listener to move update and error calls onto the UI or platform
     * thread.
     */
    public interface WatchlistListener {

        void onScannersUpdate(ScannerStorageAction scannerStorageAction, List<QuotePagePersistentItem> data);

        /**
         * By default a scanner no-change does nothing, unlike the watchlist variant below.
         */
        default void onScannersNoChange(ScannerStorageAction scannerStorageAction) {
        }

        void onScannersError(ScannerStorageAction scannerStorageAction, String message);

        void onWatchlistUpdate(WatchlistStorageAction watchlistStorageAction, List<QuotePagePersistentItem> watchlist);

        void onWatchlistError(WatchlistStorageAction watchlistStorageAction , String message);

        /**
         * By default a no-change is reported as an error with a null message. A listener that only
         * overrides onWatchlistError therefore sees both cases and must read a null message as no
         * change.
         */
        default void onWatchlistNoChange(WatchlistStorageAction watchlistStorageAction) {
            onWatchlistError(watchlistStorageAction, null);
        }

        /**
         * These two calls bracket a first watchlist load. onLoadStarted is called right after
         * getWatchlistFromFenleMex sends its list request, and onLoadFinished at the start of
         * finishS3WatchlistsImport.
         */
        void onLoadStarted();

        void onLoadFinished();

        void openWatchlistLibrary(LibraryTab libraryTab);
    }

    /**
     * IDs of watchlists the client is subscribed to in this session. subscribeIfNeeded adds them,
     * removeLocalWatchlists removes them and resetState clears them. PendingWatchlistSync skips
     * IDs already here. The copy-on-write list lets readers iterate while other threads add or
     * remove entries.
     */
    public static final List subscribedWatchlistIds = new CopyOnWriteArrayList<>();

    public static final AtomicBoolean initialSetup = new AtomicBoolean(); // true when the client starts from scratch
    public static final AtomicBoolean ccpWatchlistsSynced = new AtomicBoolean(); // true once the watchlist list request was sent in this session
    /**
     * Set while a scanner list or upload request sent by updateScannersInFenleMex awaits a reply.
     * Both reply callbacks clear it, and resetState clears it for a new session.
     */
    public static final AtomicBoolean scannersUpdating = new AtomicBoolean();

    /**
     * First ID given to imported or region default watchlists: the item at position n, counting
     * from 0, gets baseWatchlistId + n. For example, three items get "10", "11" and "12", which
     * fall inside the 1 to 99 range that isReservedId treats as reserved.
     */
    public static int baseWatchlistId = 10;

    /**
     * Local-only actions handled by performLocalAction.
     */
    public enum PageAction {REMOVE, RENAME}

    /**
     * Orders pages by their sanitized ID strings. processWatchlistResponse uses it to look up a
     * reply item by ID before falling back to equals.
     */
    public static final Comparator<QuotePagePersistentItem> idComparator = WatchlistToCcpStorageMgr::compareById;

    /**
     * Session flag. It is set when local watchlists are upgraded to FenleMex, or through
     * createSyncListener when an initial list action finishes, and resetState clears it.
     */
    public static final AtomicBoolean ccpUpgradeDone = new AtomicBoolean();

    /**
     * Common ending for a watchlist reply that changed data. Removed pages are dropped, the full
     * local list is persisted, and then the persist callback marks storage initialized and passes
     * only the changed pages to the listener. processWatchlistResponse may call this once per
     * reply item with lists that keep growing; removeAll on a page that is already gone has no
     * effect.
     */
    public static void finishWatchlistUpdate(final WatchlistListener watchListener, final WatchlistStorageAction wlAction,
                                       final UserPersistentStorage persistence, final List<QuotePagePersistentItem> localWlList,
                                       final List<QuotePagePersistentItem> changed, final List<QuotePagePersistentItem> removed,
                                       final boolean resetAll, final boolean finishUpdate) {

        // removed entries are dropped from the local list before it is persisted
        if (!MessageUtils.isEmptyCollection(removed)) {
            localWlList.removeAll(removed);
            logger.log(".changed: removed watchlist:" + removed, true);
        }

        // The per-item reset runs only when resetAll is false. The INIT_SETUP and upgrade paths
        // pass true and skip it.
        if (! resetAll) {
            for (QuotePagePersistentItem watchlist : localWlList) {
                watchlist.reset();
            }
        }

        // The listener is called only after the pages are written, so it reads the persisted
        // state. finishUpdate is handed to the storage unchanged.
        persistence.persistQuotePages(localWlList, finishUpdate, new Runnable() {

            @Override
            public void run() {
                persistence.markInitialized();
                if (watchListener != null) {
                    watchListener.onWatchlistUpdate(wlAction, changed);
                }
            }
        });
    }

    /**
     * Skips a null listener. Through the interface default, this ends in onWatchlistError with a
     * null message unless the listener overrides onWatchlistNoChange.
     */
    public static void notifyListenerAction(WatchlistListener watchListener, WatchlistStorageAction action) {
        if (watchListener != null) {
            watchListener.onWatchlistNoChange(action);
        }
    }

    /**
     * Reads the persisted flag that applyRegionDefaults sets on its path without a listener. A
     * missing user storage is logged and reported as false.
     */
    public static boolean isRegionDefaultWatchlistsImported() {
        PersistentSettingsApi userPersistence = UserPersistentStorage.getInstance();
        if (userPersistence != null) {
            boolean res =  userPersistence.isWatchlistRegionDefaultsImported();
            logger.log(".isRegionDefaultWatchlistsImported: watchlistRegionDefaultsImported=" + res);
            return res;
        }
        else {
            logger.err(".isRegionDefaultWatchlistsImported: Can't get user persistence");
        }
        return false;
    }

    /**
     * Reads the persisted flag that processCcpWlResponseInit sets when the server returned
     * reserved-ID watchlists. Returns false when user storage is missing.
     */
    public static boolean isReservedIdWatchlistsImported() {
        PersistentSettingsApi userPersistence = UserPersistentStorage.getInstance();
        if (userPersistence != null) {
            boolean res = userPersistence.isWatchlistReservedIdsImported();
            logger.log(".isReservedIdWatchlistsImported watchlistReservedIdImported=" + res);
            return res;
        }
        else {
            logger.err(".isReservedIdWatchlistsImported Can't get user persistence");
        }
        return false;
    }

    public static boolean isCcpUpgradeDone() {
        return ccpUpgradeDone.get();
    }

    public static List getSubscribedIds() {
        return subscribedWatchlistIds;
    }

    public static BaseLogger getLogger() {
        return  logger;
    }

    /**
     * Clears only session state. The persisted migration and import flags stay until
     * clearMigrationFlags or setCcpMigrationDone changes them.
     */
    public static void resetState() {
        initialSetup.set(false);
        ccpUpgradeDone.set(false);
        ccpWatchlistsSynced.set(false);
        scannersUpdating.set(false);
        subscribedWatchlistIds.clear();
    }

    /**
     * Clears the two persisted import flags and leaves the FenleMex migration flag as it is. Does
     * nothing when user storage is missing.
     */
    public static void clearMigrationFlags() {
        PersistentSettingsApi userPersistence = UserPersistentStorage.getInstance();
        if (userPersistence != null) {
            userPersistence.setWatchlistRegionDefaultsImported(false);
            userPersistence.setWatchlistReservedIdsImported(false);
        }
    }

    /**
     * @return true if the watchlist list request was sent to FenleMex
     */
    public static boolean getWatchlistFromFenleMex(WatchlistListener watchListener) {

        // The initial-setup decision is made from persisted state on every call. A request,
        // however, is sent only on the first call that finds the user logged in and watchlists
        // allowed.
        PersistentSettingsApi userPersistence = UserPersistentStorage.getInstance();

        final boolean ccpWatchListsAllowed = isWatchlistsSupported();
        boolean ccpWatchlistsStorageSynced = ccpWatchlistsSynced.get();

        logger.log(".getWatchlistFromFenleMex() ccpWatchListsAllowed=" + ccpWatchListsAllowed +
                " ccpWatchlistStorageSynced=" + ccpWatchlistsStorageSynced + "; storage=" + userPersistence);

        if (userPersistence != null) {

            boolean fenleMexMigrateDone = userPersistence.isFenleMexMigrateDone();

            boolean isNewUserState = userPersistence.isUserState();
            // Initial setup is marked only for a user whose state is new, with watchlists allowed
            // and no finished FenleMex migration; the user-state flag is cleared right after, so
            // this is decided once.
            boolean markInitialSetup = ccpWatchListsAllowed && !fenleMexMigrateDone && isNewUserState;
            if (verbose) {
                logger.log(".getWatchlistFromFenleMex isNewUserState=" + isNewUserState +
                        "; fenleMexMigrateDone=" + fenleMexMigrateDone + ";  markInitialSetup: " + markInitialSetup);
            }
            setInitialSetup(markInitialSetup);
            userPersistence.clearUserState();
        }

        // we will skip message sending if this is subsequent watchlist request
        String messageId = null;
        // getAndSet is reached only when the user is logged in and watchlists are allowed, so
        // earlier calls don't consume the flag. Once it is set, later calls report LIST_WATCHLIST
        // as no change until resetState clears it.
        if (getControlInstance().isLoggedIn() && ccpWatchListsAllowed && !ccpWatchlistsSynced.getAndSet(true)) {
            if (verbose) {
                logger.log(".getWatchlistFromFenleMex ccpWatchlistStorage not Synced");
            }

            WatchlistStorageMessage message = createLocalWatchlistMessage();
            // With no user storage, the listener gets an update with a null list and false is
            // returned. The synced flag is already set at this point.
            if (message == null) {
                watchListener.onWatchlistUpdate(WatchlistStorageAction.LIST_WATCHLIST, null);
                return false;
            }

            // The reply reaches WatchlistReceiveCallback, which gets both the sent message and the
            // listener. onLoadStarted is called right after sending, not when the reply arrives.
            messageId = getControlInstance().sendWatchlistRequest(message, new WatchlistReceiveCallback(message, watchListener));
            if (watchListener != null) {
                watchListener.onLoadStarted();
            }
        }
        else {
            if (watchListener != null) {
                watchListener.onWatchlistNoChange(WatchlistStorageAction.LIST_WATCHLIST);
            }
        }

        // True only when the send returned a non-empty message ID. The no-send branch and a null
        // message both give false.
        return !CoreUtils.isEmpty(messageId);
    }

    /****************************************************************************************************
     * Processing scanners
     ****************************************************************************************************/

    public static boolean updateScannersInFenleMex(WatchlistListener watchlistListener) {

        // This local flag shadows the static one of the same name, which is referenced below with
        // the class prefix.
        ApiMessage message;
        boolean scannersUpdating = false;

        Control control = getControlInstance();
        // Nothing is sent, and false is returned, when the user is logged out or scanners are not
        // allowed.
        if (control.isLoggedIn() && control.getCacheManager().isScannersAllowed()) {
            // Only one scanner request is in flight at a time; the flag is set only if the send
            // returned an ID and is cleared once a reply or failure arrives.
            if (!WatchlistToCcpStorageMgr.scannersUpdating.get()) {
                // True when any local scanner page already has a FenleMex ID or label.
                boolean canSendScanners = hasFenleMexAttribute(QuotePageType.SCANNER);
                PersistentSettingsApi userPersistence = UserPersistentStorage.getInstance();
                final boolean scannersMigrationDone = userPersistence != null && userPersistence.isCcpScannersCloudMigrateDone();

                String msg = String.format("updateScannersInFenleMex: %s, Scanners migration flag=%s",
                        canSendScanners ? "Some scanner already is as Watchlist" : "No any scanners as Watchlist",
                        scannersMigrationDone ? "DONE" : "Not Performed");
                logger.log(msg, true);

                // Desktop scanners are uploaded once: only when no local scanner carries a
                // FenleMex ID or label, the migration flag is unset, and desktop rules exist;
                // otherwise the stored scanners are listed.
                if (!canSendScanners && !scannersMigrationDone && !CoreUtils.isEmpty(AppConfig.instance.getScanners())) {
                    // Desktop rule text is parsed into ScannerContent items and wrapped for a save
                    // request with the upgrade flag. The reply to that request is treated as no
                    // change rather than parsed.
                    List<ScannerContent> scannersFromDesktop = RuleSetStore.parseRules(AppConfig.instance.getScanners());
                    List<ScannerRequestAdapter> scannersForUpgrade = new ArrayList<>();
                    for (ScannerContent scanner : scannersFromDesktop) {
                        scannersForUpgrade.add(new ScannerRequestAdapter(scanner));
                    }
                    message = ScannerStorageRequest.newSaveRequestWithFlag(scannersForUpgrade);
                } else {
                    // The list request carries the local scanner pages, so
                    // processCcpScannersResponse can merge the reply against them.
                    List<ScannerRecord> scanners = getWatchlistsOfType(QuotePageType.SCANNER);
                    message = ScannerStorageRequest.newListRequest(scanners);
                }

                // The action is read back from the built message, so the reply handler knows
                // whether it answers the upload (SAVE) or the list request.
                final ScannerStorageAction scannerStorageAction = ScannerStorageAction.findActionById(message.getFieldValue(FieldTags.ACTION.code()));
                String requestId = control.sendMessage(message, new ApiRequest() {
                    @Override
                    public void dispatch(ActionContext actionContext) {
                        if (scannerStorageAction != ScannerStorageAction.SAVE) {
                            processScannersResponse(actionContext, watchlistListener, false);
                        }
                        else {
                            watchlistListener.onScannersNoChange(scannerStorageAction);
                        }

                        // The migration flag is set after any reply, to a list or an upload, so
                        // the desktop upload is not tried again. A failure leaves it unset.
                        if (!scannersMigrationDone && userPersistence != null) {
                            userPersistence.setCcpScannersCloudMigrateDone(true);
                        }
                        WatchlistToCcpStorageMgr.scannersUpdating.set(false);
                    }

                    @Override
                    public void failWithMessage(String msg) {
                        logger.err(".sendScannersInFenleMexListOrUpgrade error = " + msg);
                        WatchlistToCcpStorageMgr.scannersUpdating.set(false);
                        watchlistListener.onScannersError(scannerStorageAction, msg);
                    }
                });

                // The in-flight flag is set only if the send returned an ID, and the return value
                // mirrors it.
                scannersUpdating = CoreUtils.isNotEmpty(requestId);
                WatchlistToCcpStorageMgr.scannersUpdating.set(scannersUpdating);
            }
        }
        return scannersUpdating;
    }

    /**
     * Merges a scanner reply into local storage. Example: a reply scanner that equals a local page
     * and carries the removed marker puts that page in removed. A SAVE reply item with no local
     * match is appended, with its label cleared unless resetAll is true. Pages are persisted only
     * if something changed; otherwise the listener gets a no-change.
     */
    public static void processCcpScannersResponse(ActionContext actionContext, WatchlistListener watchListener, boolean resetAll) {

        final ScannerStorageAction scannerAction = ScannerStorageAction.findActionById(actionContext.getField(FieldTags.ACTION.code()));
        final List<QuotePagePersistentItem> updatedScanners = parseWatchlistResponse(QuotePageType.SCANNER, actionContext);
        logger.debug(".processCcpScannersResponse:" + scannerAction + ":" + updatedScanners);

        // peekInstance is used without a null check, so user storage must exist before a scanner
        // reply arrives.
        UserPersistentStorage persistence = UserPersistentStorage.peekInstance();

        // This is the full quote page list, watchlists included, so the reset and the persist
        // below cover every page, not only scanners.
        final List<QuotePagePersistentItem> localScannersList = persistence.getQuotePages();
        final List<QuotePagePersistentItem> removed = new ArrayList<>();
        boolean anyChanged = false;

        for (QuotePagePersistentItem updatedScanner : updatedScanners) {
            int index = localScannersList.indexOf(updatedScanner);
            if (index >= 0) {
                QuotePagePersistentItem localScanner = localScannersList.get(index);
                if (WatchlistStorageMessage.isRemovedPage(updatedScanner)) { // empty scanner from server - schedule remove
                    removed.add(localScanner);
                    anyChanged = true;
                }
                else {
                    // updateFromFenleMexIfNeeded reports whether the local page changed; resetAll
                    // is passed through to it.
                    if (localScanner.updateFromFenleMexIfNeeded(updatedScanner, resetAll, null)) {
                        anyChanged = true;
                    }
                }
            } else { // for FenleMex save scanners will come without ID
                if (scannerAction == ScannerStorageAction.SAVE) {
                    if (! resetAll) {
                        updatedScanner.setLabel("");
                    }
                    localScannersList.add(updatedScanner);
                    anyChanged = true;
                } else {
                    String msg = String.format(".processCcpScannersResponse: failed to find %s with name='%s', id='%s'",
                            updatedScanner.getPageType(), updatedScanner.getName(), updatedScanner.getId());
                    logger.err(msg);
                }
            }
        }

        if (!MessageUtils.isEmptyCollection(removed)) {
            localScannersList.removeAll(removed);
            logger.log(".processCcpWlResponse: removed watchlist:" + removed, true);
        }

        if (anyChanged) { // Additional save config in case of at least 1 item changed on server
            for (QuotePagePersistentItem watchlist : localScannersList) {
                watchlist.reset();
            }

            // The listener is notified after persisting and receives the parsed reply pages, not
            // the merged local list.
            persistence.persistQuotePages(localScannersList, false, new Runnable() {
                @Override
                public void run() {
                    if (watchListener != null) {
                        watchListener.onScannersUpdate(scannerAction, updatedScanners);
                    }
                }
            });
        }
        else {
            if (watchListener != null) {
                watchListener.onScannersNoChange(scannerAction);
            }
        }
    }

    /**
     * Delegates to processCcpScannersResponse.
     */
    public static void processScannersResponse(ActionContext actionContext, WatchlistListener watchListener, boolean resetAll) {
        processCcpScannersResponse(actionContext, watchListener, resetAll);
    }

    /**
     * Requests a one-off snapshot of a watchlist. A success goes through handleUpdate to the
     * worker thread, and an error reports the snapshot message's action. watchListener is called
     * without a null check in both paths, so it must not be null.
     */
    public static void getWatchlistSnapshot(ScannerRecord watchlist, final WatchlistListener watchListener) {

        final WatchlistStorageMessage watchlistStorageMessage = WatchlistStorageMessage.createSnapshotMessage(watchlist);

        ScannerCallbackAdapter.ScannerCallback listener = new ScannerCallbackAdapter.ScannerCallback() {
            @Override public void onError(String msg) {
                logger.err(".getWatchlistSnapshot failed:" + msg);
                watchListener.onWatchlistError(watchlistStorageMessage.getAction(), msg);
            }

            @Override public void onSuccess(JSONObject message, ActionContext actionContext) {
                handleUpdate(watchListener, actionContext);
            }
        };
        getControlInstance().sendWatchlistMessage(watchlistStorageMessage, listener);
    }

    /********************************************************************************************
     * Removing watchlist
     ********************************************************************************************/

    public static void removeLocalWatchlistById(String watchlistId, StringCallback callback) {
        // The name is looked up before removal, because the page is gone afterwards. With no match
        // the callback still runs, with a null name.
        List<QuotePagePersistentItem> watchlists = findWatchlistsById(watchlistId);
        String name = !MessageUtils.isEmptyCollection(watchlists) ? watchlists.get(0).getName() : null;
        // Removal from local storage comes first. Only a page that was found is then sent to
        // FenleMex as removed and dropped from the subscribed IDs.
        QuotePagePersistentItem watchList = removeLocalWatchlist(watchlistId, null);
        if (watchList != null) {
            removeLocalWatchlists(new ArrayList<QuotePagePersistentItem>(Arrays.asList(watchList)));
        }
        if (callback != null) {
            callback.onResult(name);
        }
    }

    /**
     * Removes watchlist from FenleMex. On success the callback gets the name of the removed watchlist.
     */
    public static void deleteWatchlistOnServer(final String watchlistId, final StringCallback callback) {
        // The server deletes first: the local page is removed only after FenleMex confirms. On
        // failure local storage is untouched and the callback gets the error text.
        ScannerStorageRequest closeMessage = ScannerStorageRequest.newCloseRequest(watchlistId, null);
        getControlInstance().sendMessage(closeMessage, new JsonCommand() {

            @Override
            public void handleJson(JSONObject json, ActionContext actionContext) {
                // The name is captured before removal so the callback can report it. It is null
                // when no local page matched by ID or name.
                List<QuotePagePersistentItem> watchlists = findWatchlistsById(watchlistId);
                String watchlistName = !MessageUtils.isEmptyCollection(watchlists) ? watchlists.get(0).getName() : null;
                removeLocalWatchlist(watchlistId, null);
                if (callback != null) {
                    callback.onResult(watchlistName);
                }
            }

            @Override public void failWithMessage(String errorMsg) {
                if (callback != null) {
                    callback.onFailure(errorMsg);
                }
            }
        });
    }

    /**
     * Sends a remove message for the given pages and forgets their subscriptions at once, without
     * waiting for the reply. handleUpdate still parses the reply, with the no-op listener. Local
     * storage is not changed here.
     */
    public static void removeLocalWatchlists(List<QuotePagePersistentItem> watchlistSet) {
        if (!isWatchlistsSupported() || MessageUtils.isEmptyCollection(watchlistSet)) {
            return;
        }
        WatchlistStorageMessage wlRemoveMessage = WatchlistStorageMessage.createRemoveMessage(watchlistSet);
        sendWatchListMessage(wlRemoveMessage, noOpListener);
        for (ScannerRecord watchlist : watchlistSet) {
            subscribedWatchlistIds.remove(watchlist.getId());
        }
        logger.log(".removeLocalWatchList: from local storage " + watchlistSet);
    }

    public static QuotePagePersistentItem removeLocalWatchlist(String watchlistId, String watchlistName) {
        return performLocalAction(PageAction.REMOVE, watchlistId, watchlistName);
    }

    /*********************************************************************************************
     * Renaming watchlist
     *********************************************************************************************/

    public static QuotePagePersistentItem renameLocalWatchlist(String watchlistId, String watchlistName) {
        return performLocalAction(PageAction.RENAME, watchlistId, watchlistName);
    }

    /**
     * Finds the page with a probe item and indexOf, so the match follows QuotePagePersistentItem
     * equality on the fields set in the probe: only the ID for RENAME, and the ID and name for
     * REMOVE. Returns the removed or renamed item, or null when storage is missing or nothing
     * matched.
     */
    public static QuotePagePersistentItem performLocalAction(PageAction actionType, String watchlistId, String watchlistName) {

        final PersistentSettingsApi persistence = UserPersistentStorage.getInstance();

        if (persistence == null) {
            logger.err(".doActionInLocalStorage: user storage isn't initialized");
            return null;
        }

        List<QuotePagePersistentItem> watchlistList = persistence.getQuotePages();
        QuotePage requestedPage = actionType == PageAction.RENAME ?
                new QuotePage(null, false, false, watchlistId, null, false, WatchlistUtils.DEFAULT_WATCHLIST_NAME):
                new QuotePage(watchlistName, false, false, watchlistId, null, false, WatchlistUtils.DEFAULT_WATCHLIST_NAME);

        QuotePagePersistentItem matchingPage = new QuotePagePersistentItem(requestedPage);

        int index = watchlistList.indexOf(matchingPage);
        if (index < 0) {
            logger.warning(String.format(".doActionInLocalStorage: watchlist with ID=%s wasn't found in storage", watchlistId));
            return null;
        }

        QuotePagePersistentItem watchlistItem;

        if (actionType == PageAction.REMOVE) {
            watchlistItem = watchlistList.remove(index);
        }
        else {
            if (actionType == PageAction.RENAME) {
                watchlistItem = watchlistList.get(index);
                watchlistItem.setName(watchlistName);
            } else {
                logger.err(".doActionInLocalStorage: unknown action=" + actionType);
                return null;
            }
        }

        // After a removal the selected page index moves to the last remaining page; with 3 pages
        // left it becomes 2. With no pages left the index is not touched.
        final Runnable onSaved = actionType == PageAction.REMOVE ? new Runnable() {
            @Override
            public void run() {
                int pagesCount = persistence.getQuotePages().size();
                if (pagesCount > 0) {
                    persistence.setQuotePageIndex(pagesCount - 1);
                }
            }
        } : noOpRunnable;

        persistence.saveQuotePages(watchlistList, onSaved);
        return watchlistItem;
    }

    /**
     * Returns all matching user pages in list order. For example, a page with no ID named "Tech"
     * matches the argument "Tech", while a page with ID "12" matches only "12".
     */
    public static List<QuotePagePersistentItem> findWatchlistsById(final String watchlistId) {
        return BaseUIUtil.filterTableList(WatchlistUtils.getUserConfig().getQuotePages(),
                new ItemFilter() {

                    // matches by ID, or by name when the page has no ID
                    public boolean matches(QuotePagePersistentItem watchlist) {
                        String itemId = watchlist.getId();
                        if (CoreUtils.isNotEmpty(itemId)) {
                            return CoreUtils.stringsEqual(itemId, watchlistId);
                        }
                        else {
                            return CoreUtils.stringsEqual(watchlist.getName(), watchlistId);
                        }
                    }

                    @Override
                    public boolean accept(Object item) {
                        return matches((QuotePagePersistentItem) item);
                    }
                });
    }

    /*********************************************************************************************
     *
     *********************************************************************************************/

    public static int indexOfWatchlistId(String id) {
        // Scans the pages in order for the first one whose ID equals id. Returns -1 when none
        // matches or user storage is missing.
        PersistentStoreBase userPersistence = WatchlistUtils.getUserConfig();
        if (userPersistence != null) {
            int index = 0;
            for (QuotePagePersistentItem item : (List<QuotePagePersistentItem>) userPersistence.getQuotePages()) {
                if (CoreUtils.stringsEqual(item.getId(), id)) {
                    return index;
                }
                index++;
            }
        }
        return -1;
    }

    /**
     * Result of an import step. onApplied means pages were placed into the list being built, and
     * onSkip means nothing was imported.
     */
    public static interface ImportCallback {
        void onSkip();
        void onApplied();
    }

    /**
     * Not null only if there is import that should be confirmed from UI
     */
    public static List pendingImportWatchlists;
    /**
     * Set by importRegionDefaults in internal builds that are not non-standard. applyPendingImport
     * reads it and clears it before fetching.
     */
    public static boolean regionDefaultsPending;

    /**
     * @param confirmed true if import is confirmed from UI
     * @param watchListener - listener
     * @param callback - callback where notification should go
     */
    public static void finishS3WatchlistsImport(boolean confirmed, WatchlistListener watchListener, ImportCallback callback) {

        // onLoadFinished is called first, whatever the outcome, so watchListener must not be null.
        // A confirmed import with pending pages replaces the local watchlist-type pages, putting
        // the pending ones at the front. Otherwise region defaults are applied with the listener
        // and without opening a tab. Both paths end in the wrapper's onApplied.
        logger.log(".finishS3WatchlistsImport: confirmed=" + confirmed, true);
        watchListener.onLoadFinished();
        UserPersistentStorage userPersistence = UserPersistentStorage.peekInstance();
        // A copy of the stored list is edited here, and the wrapper receives it together with the
        // storage.
        final List<QuotePagePersistentItem> watchlistList = new ArrayList<>(userPersistence.getQuotePages());
        final ImportCallback wrapper = new ImportFinishCallback(watchlistList, userPersistence, confirmed, watchListener, callback);

        if (confirmed && pendingImportWatchlists != null) {
            watchlistList.removeAll(getWatchlistsOfType(QuotePageType.WATCHLIST));
            watchlistList.addAll(0, pendingImportWatchlists);

            setCcpMigrationDone(true); // mark that migration is done to avoid call of request
            wrapper.onApplied();
        }
        else {
            // is action was skipped then take region predefined watchlist
            importRegionDefaults(watchlistList, watchListener, false, wrapper);
        }
    }

    /**
     * Persisted flag that lasts across sessions, unlike the session-only ccpUpgradeDone set by
     * setCcpUpgradeDone.
     */
    public static void setCcpMigrationDone(boolean ccpMigrationDone) {
        PersistentSettingsApi userPersistence = UserPersistentStorage.getInstance();
        if (userPersistence != null) {
            userPersistence.setFenleMexMigrateDone(ccpMigrationDone);
        }
    }

    /********************************************************************************************************
     *               FenleMex integration
     ********************************************************************************************************/

    /** new user */
    public static void setInitialSetup(boolean isInitialSetup) {
        initialSetup.set(isInitialSetup);
    }

    public static void setCcpUpgradeDone(boolean upgradeDone) {
        ccpUpgradeDone.set(upgradeDone);
    }

    /**
     * Empty input is rejected before the support check. The reply is merged with resetAll true and
     * delivered to the quotes listener.
     */
    public static void saveScanners(List scanners) {
        if (MessageUtils.isEmptyCollection(scanners)) {
            logger.warning(".saveScanners: nothing to to send to IServer");
            return;
        }

        logger.log(".saveScanners scanners: " + scanners);
        if (! isScannersSupported()) {
            return;
        }

        ScannerStorageRequest scannerRequest  = ScannerStorageRequest.newSaveRequest(scanners);
        getControlInstance().sendMessage(scannerRequest, new ApiRequest() {

            @Override public void dispatch(ActionContext actionContext) {
                processScannersResponse(actionContext, getDefaultListener(), true);
            }

            @Override public void failWithMessage(String msg) {
                logger.log(".saveScanners failed: " + msg);
            }
        });
    }

    /**
     * Sends one close request for all given IDs. The reply and any failure are only logged, and
     * local pages are not changed.
     */
    public static void removeScanners(List scannerRequestIds) {
        if (!isScannersSupported() || MessageUtils.isEmptyCollection(scannerRequestIds)) {
            return;
        }

        ScannerStorageRequest stRequest = ScannerStorageRequest.newCloseListRequest(scannerRequestIds);
        getControlInstance().sendMessage(stRequest, new ApiRequest() {

            @Override public void dispatch(ActionContext actionContext) {
                logger.err(".sendRemoveScannersMsg OK: " + actionContext);
            }

            @Override public void failWithMessage(String msg) {
                logger.err(".sendRemoveScannersMsg FAIL: " + msg);
            }
        });
    }

    /**
     * Scanners are fetched with their ID and label, and watchlists with a get-and-subscribe
     * message. Errors report the action read from the sent message's ACTION field, mapped through
     * the enum that fits the page type. A scanner reply is merged at once with resetAll true,
     * while a watchlist reply goes through handleUpdate on the worker thread. Returns the ID given
     * by sendCloudMessage.
     */
    public static String getAndSubscribeForWatchlist(ScannerRecord watchlist, final WatchlistListener watchListener) {
        boolean scanner = watchlist.getPageType() == QuotePageType.SCANNER;
        ApiMessage message = scanner ?
                ScannerStorageRequest.newGetRequest(watchlist.getId(), watchlist.getLabel()) :
                WatchlistStorageMessage.createGetAndSubscribeMessage(watchlist);

        ScannerCallbackAdapter.ScannerCallback listener = new ScannerCallbackAdapter.ScannerCallback() {

            @Override public void onError(String msg) {
                logger.err(".getAndSubscribeForWatchlist failed:" + msg);
                String id = FieldTags.ACTION.readFrom(message);
                if (scanner) {
                    watchListener.onScannersError(ScannerStorageAction.findActionById(id), msg);
                }
                else {
                    watchListener.onWatchlistError(WatchlistStorageMessage.findActionById(id), msg);
                }
            }

            @Override public void onSuccess(JSONObject mess, ActionContext actionContext) {
                if (scanner) {
                    processScannersResponse(actionContext, watchListener, true);
                }
                else {
                    handleUpdate(watchListener, actionContext);
                }
            }
        };
        return getControlInstance().sendCloudMessage(message, listener);
    }

    public static boolean matchesType(final QuotePageType watchlistType, ScannerRecord scannerRecord) {
        return scannerRecord.getPageType() == watchlistType;
    }

    /**
     * Returns the user pages of one type as a new filtered list, or an empty list when user
     * storage is missing.
     */
    public static List getWatchlistsOfType(final QuotePageType watchlistType) {
        final PersistentStoreBase userPersistence = UserPersistentStorage.getInstance();
        if (userPersistence == null) {
            return new ArrayList<>();
        }
        return BaseUIUtil.filterTableList(userPersistence.getQuotePages(),
                (pageItem) -> matchesType(watchlistType, (ScannerRecord) pageItem));
    }

    public static List<QuotePagePersistentItem> parseWatchlists(QuotePageType pageType, ActionContext actionContext) {
        return parseWatchlistResponse(pageType, actionContext);
    }

    /**
     * Turns a reply into pages of the given type. Records are split by the ID tag when the reply
     * header has it, otherwise by the NAME tag. From each record, the ID-tag value (held in
     * 'name'), the NAME-tag value (held in 'symbol'), the description and the read-only flag go to
     * the QuotePage constructor. The content goes into extra for scanners or is parsed as quotes
     * for watchlists.
     */
    public static List<QuotePagePersistentItem> parseWatchlistResponse(QuotePageType pageType, ActionContext actionContext) {
        String jsonStr = actionContext.getText();
        int idTag = FieldTags.ID.code();
        List<SettingsStore> parsed = MessageUtil.parseRecords(
                actionContext.getHeaders().hasField(idTag) ? idTag : FieldTags.NAME.code(), jsonStr);
        List<QuotePagePersistentItem> pages = new ArrayList<>();
        int symbolTag = FieldTags.NAME.code();
        MessageUtil.parseFields(new int[]{symbolTag}, jsonStr, false);
        for (SettingsStore parsedObj : parsed) {

            final String name = parsedObj.getString(idTag);
            final String description = parsedObj.getString(FieldTags.DESCRIPTION.code());
            final String symbol = parsedObj.getString(symbolTag);
            final long lastUpdateTime = parsedObj.getLong(FieldTags.LAST_UPDATE.code());
            String contracts = parsedObj.getString(FieldTags.CONTENT.code());

            QuotePage page = new QuotePage(pageType, symbol, false, false, name, description,
                    parsedObj.getBoolean(FieldTags.READ_ONLY.code()), WatchlistUtils.DEFAULT_WATCHLIST_NAME );

            if (CoreUtils.isNotEmpty(contracts)) {
                if (pageType == QuotePageType.SCANNER) {
                    // a scanner page keeps its filter in extra (as createScannerPage stores it)
                    page.extra = contracts;
                }
                else {
                    // Watchlist content is a JSON object whose "I" array holds quotes;
                    // {"I":[{...},{...}]} gives two quotes. On a JSON error the page is still
                    // added, keeping the quotes parsed before the error.
                    try {
                        JSONObject tmp = new JSONObject(contracts);
                        JSONArray jsonArray = tmp.optJSONArray("I");
                        // A content object without an "I" array makes optJSONArray return null;
                        // such a page is kept without quotes.
                        for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                            page.addQuote(QuotePersistentItem.fromJson(jsonArray.getJSONObject(i)));
                        }
                    } catch (JSONException e) {
                        logger.err(".parseWatchlistResponse", e);
                    }
                }
            }
            // Every record yields a page, even one with no content.
            pages.add(new QuotePagePersistentItem(page));
        }
        return pages;
    }

    /**
     * Adds a watchlist page with no ID at the top of local storage. Its quotes are kept because
     * toFirst is true.
     */
    public static void saveWatchlistByName(String name, StringCallback callback) {
        savePage(QuotePageType.WATCHLIST, null, name, false, callback, true);
    }

    /**
     * The value passed as symbol becomes the page ID in savePageIntoPersistenceImpl.
     */
    public static void savePage(QuotePageType type, String symbol, String name, boolean visibleInLibrary,
                                StringCallback callback, boolean toFirst) {
        savePageIntoPersistenceImpl(type, symbol, name, visibleInLibrary, callback, toFirst, null, null);
    }

    public static void savePageIntoPersistence(QuotePageType type, String id, String name, boolean visibleInLibrary,
                                 StringCallback callback, boolean toFirst, String filter, Object associatedObj) {
        savePageIntoPersistenceImpl(type, id, name, visibleInLibrary, callback, toFirst, filter, associatedObj);
    }

    /**
     * Adds a page at index 0 of local storage and selects it once saved. If an equal page exists
     * and is not valid, the call fails with the duplicate message; a valid one is first removed by
     * name and then replaced. associatedObj is cast to String for scanners, so it must be a String
     * or null.
     */
    public static void savePageIntoPersistenceImpl(QuotePageType type, String id, final String name, boolean visibleInLibrary,
                                 StringCallback callback, boolean toFirst, String filter, Object associatedObj) {

        final PersistentSettingsApi persistence = UserPersistentStorage.getInstance();

        if (persistence == null) {
            logger.err(".savePageIntoPersistence: user storage isn't initialized");
            if (callback != null) {
                callback.onFailure("User storage isn't initialized");
            }
            return;
        }

        final List<QuotePagePersistentItem> watchlists = persistence.getQuotePages();

        QuotePage page;
        if (type == QuotePageType.WATCHLIST) {
            page = new QuotePage(name, false, false, id, null, visibleInLibrary, WatchlistUtils.DEFAULT_WATCHLIST_NAME);
        }
        else {
            page = QuotePage.createScannerPage(id, name, visibleInLibrary, filter,
                    (String) associatedObj, WatchlistUtils.DEFAULT_WATCHLIST_NAME);
        }

        int index = watchlists.indexOf(new QuotePagePersistentItem(page));
        if (index > -1) {
            QuotePagePersistentItem item = watchlists.get(index);
            if (!item.isValid()) {
                logger.err(".saveWatchlistIntoPersistence: Attempt to add duplicated watchlist " + page);
                if (callback != null) {
                    callback.onFailure(AndroidResources.getString(StringIds.duplicate_watchlist));
                }
                return;
            } else {
                logger.warning(String.format(".saveWatchlistIntoPersistence: replaced local empty watchlist by [id=%s, name=%s]",
                        id, name));
                removeLocalWatchlist(null, item.getName());
            }
        }

        // When toFirst is false, the quotes are cleared before the page is stored;
        // createWatchlistAndSync passes false.
        if (!toFirst) {
            page.clearQuotes();
        }

        // The new page always goes first, and after the save the selection index 0 points at it.
        watchlists.add(0, new QuotePagePersistentItem(page));
        persistence.saveQuotePages(watchlists, new Runnable() {
            @Override public void run() {
                persistence.setQuotePageIndex(0);
                if (callback != null) {
                    callback.onResult(null);
                }
            }
        });
    }

    /**
     * Save added watchlist in FenleMex.
     */
    public static void createWatchlistOnServer(final String watchlistId, final boolean pageHidden, String description, String filter, final StringCallback callback) {

        // The page is sent with no ID, so the ID comes from the reply. watchlistId goes in the
        // name position of createScannerPage, pageHidden in the visibility position, and
        // description and filter in the filter and associated positions.
        final List<QuotePagePersistentItem> source = new ArrayList<>();
        source.add(new QuotePagePersistentItem(QuotePage.createScannerPage(null, watchlistId, pageHidden, description, filter, WatchlistUtils.DEFAULT_WATCHLIST_NAME)));

        ApiMessage saveScannerRequest = ScannerStorageRequest.newSaveRequest(source);

        getControlInstance().sendMessage(saveScannerRequest, new JsonCommand() {

            // A reply with an ID goes on to checkAndAddWatchlist with the reply's ID and name. A
            // reply without an ID becomes a failure carrying its ERROR field.
            @Override public void handleJson(JSONObject json, ActionContext actionContext) {
                String id = actionContext.getField(FieldTags.ID.code());
                String name = actionContext.getField(FieldTags.NAME.code());
                if (CoreUtils.isNotEmpty(id)) {
                    checkAndAddWatchlist(id, name, pageHidden, callback);
                }
                else {
                    failWithMessage(actionContext.getField(FieldTags.ERROR.code()));
                }
            }

            @Override public void failWithMessage(String msg) {
                if (callback != null) {
                    callback.onFailure(msg);
                }
            }
        });
    }

    /**
     * Both support checks read the cache manager of the current Control instance on each call.
     */
    public static boolean isWatchlistsSupported() {
        return getControlInstance().getCacheManager().isWatchlistsAllowed();
    }

    public static boolean isScannersSupported() {
        return getControlInstance().getCacheManager().isScannersAllowed();
    }

    /**
     * Reserved IDs are decimal integers from 1 to 99. "5" and "05" qualify, while "0", "100",
     * "abc" and an empty ID don't.
     */
    public static boolean isReservedId(String id) {
        if (CoreUtils.isNotEmpty(id)) {
            try {
                int wlId = Integer.parseInt(id);
                if (wlId >= 1 && wlId <= 99) {
                    return true;
                }
            }
            catch (NumberFormatException ignore) {
            }
        }
        return false;
    }

    /**
     * @param source - local pages where the region defaults are applied
     * @param listener - listener, null when called without UI
     * @param makeActiveOnWatchlistTab - whether the system library tab should be opened after import
     * @param callback - callback where notification should go
     */
    public static void importRegionDefaults(final List<QuotePagePersistentItem> source, final WatchlistListener listener,
                                             final boolean makeActiveOnWatchlistTab, final ImportCallback callback) {

        // applyRegionDefaults runs inside the consumer, and loadPredefinedWatchlists calls the
        // consumer before returning. The whole import therefore finishes synchronously on the
        // caller's thread.
        ListConsumer consumer = items -> applyRegionDefaults(source, listener, makeActiveOnWatchlistTab, callback, items);

        // Internal builds that are not non-standard also mark a pending import, which
        // applyPendingImport later fetches from the contracts service.
        boolean flightBuild = AllowedFeatures.isInternalBuild() && !AllowedFeatures.isNonStandardBuild();
        if (flightBuild) {
            regionDefaultsPending = true;
        }
        loadPredefinedWatchlists(consumer);
    }

    /**
     * Runs the pending import at most once per mark. The flag is cleared before the asynchronous
     * fetch, so a second call made while the fetch runs gets onSkip.
     */
    public static void applyPendingImport(final ImportCallback callback) {

        if (!regionDefaultsPending) {
            callback.onSkip();
            return;
        }

        regionDefaultsPending = false;

        fetchSsoIdAndLoad(items -> applyImportedWatchlists(callback, items));
    }

    /**
     * Non-empty items replace the watchlist-type pages at the front of a copy of storage and get
     * IDs from baseWatchlistId. The inserted entries are the same objects, so setting IDs after
     * addAll still changes them. Every page's filters are marked dirty before saving. An empty
     * list gives onSkip.
     */
    public static void applyImportedWatchlists(final ImportCallback callback, List items) {
        if (!items.isEmpty()) {

            final UserPersistentStorage persistence = UserPersistentStorage.peekInstance();
            final List<QuotePagePersistentItem> localWatchlists = new ArrayList<>(persistence.getQuotePages());
            localWatchlists.removeAll(getWatchlistsOfType(QuotePageType.WATCHLIST));

            localWatchlists.addAll(0, items);
            // assign IDs starting from the base watchlist ID
            for (int i = 0; i < items.size(); i++) {
                ((QuotePagePersistentItem) items.get(i)).setId(String.valueOf(baseWatchlistId + i));
            }

            for (QuotePagePersistentItem item : localWatchlists) {
                item.getFilters().setDirty(true);
            }

            persistence.saveQuotePages(localWatchlists, new ImportCompleteRunnable(persistence, callback));

        }
        else {
            callback.onSkip();
        }
    }

    /**
     * Uses the resolved URL of the first restApi link as ssoId. No links, a null first link or a
     * failure leave it null, and the contracts request is made in every case.
     */
    public static void fetchSsoIdAndLoad(final ListConsumer callback) {

        // obtain sso token from back end
        LinksListener linksListener = new LinksListener() {
            @Override
            public void onLinksLoaded(Map data) {

                String ssoId = null;
                List restApiLinks = (List) data.get(LinkType.restApi.getCode());
                if (MessageUtils.isNonEmpty(restApiLinks)) {
                    LinkItem rest = (LinkItem) restApiLinks.get(0);
                    if (rest != null) {
                        ssoId = rest.getResolvedUrl();
                    }
                }

                requestReuters2Contracts(ssoId, callback);
            }

            @Override public void onFailure(String error) {
                requestReuters2Contracts(null, callback);
            }
        };
        LinksCacheManager.getInstance().requestLinks(LinkType.restApi, linksListener);
    }

    public static void loadReuters2Contracts(String ssoId, ListConsumer callback) {
        requestReuters2Contracts(ssoId, callback);
    }

    /**
     * The consumer always receives a list. It holds one predefined page when the reply has a
     * non-empty "contracts" array, and it is empty for a missing array, bad JSON or a request
     * failure.
     */
    public static void requestReuters2Contracts(String ssoId, final ListConsumer callback) {

        StringCallback dataCallback = new StringCallback() {

            @Override public void onResult(Object value) {
                parseContracts((String) value);
            }

            public void parseContracts(String value) {
                List<QuotePagePersistentItem> contractsWatchlists = new Vector<>();
                try {
                    JSONObject json = new JSONObject(value);
                    // no_settings, false when absent, is stored on the created page through
                    // setDescriptor.
                    boolean defaultSettings = json.optBoolean("no_settings", false);
                    JSONArray contracts = json.optJSONArray("contracts");
                    if (contracts == null || contracts.length() == 0) {
                        callback.accept(new Vector<>());
                        return;
                    }

                    QuotePage page = new QuotePage(AndroidResources.getString(StringIds.contracts_watchlist_name), false, false, WatchlistUtils.DEFAULT_WATCHLIST_NAME);

                    // Entries without "conid" are skipped. If none has one, the page is still
                    // created, with no quotes.
                    for (int i = 0; i < contracts.length(); i++) {
                        JSONObject node = contracts.optJSONObject(i);
                        if (node != null && node.has("conid")) {
                            QuotePersistentItem quote = new QuotePersistentItem(new ContractDescriptor(node.getString("conid")));
                            page.addQuote(quote);
                        }
                    }
                    QuotePagePersistentItem item = new QuotePagePersistentItem(page);
                    item.setPredefined(true);
                    item.setDescriptor(defaultSettings);
                    contractsWatchlists.add(item);
                }
                catch (JSONException e) {
                    contractsWatchlists = new Vector<>();
                }
                callback.accept(contractsWatchlists);
            }

            @Override public void onFailure(String msg) {
                callback.accept(new Vector<>());
            }
        };

        // ssoId is the rest api base url (fetchSsoIdAndLoad); the SSO parameters start the request.
        RestWebAppSsoParamsMgr.requestSsoParams(null,
                RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2, new Reuters2ContractsRequest(ssoId, dataCallback));
    }

    /**
     * Drops the watchlist-type pages of the given list, puts the received pages in front, numbers
     * them from baseWatchlistId and marks migration done. It does not persist; that is left to the
     * callback. With a null listener (the INIT_SETUP path) the region defaults flag is persisted.
     * With a listener the system tab opens only when makeActiveOnWatchlistTab is true. onApplied
     * is called in every case.
     */
    public static void applyRegionDefaults(final List<QuotePagePersistentItem> watchlists, WatchlistListener watchListener,
                                             boolean makeActiveOnWatchlistTab, ImportCallback callback,
                                             List<QuotePagePersistentItem> watchlistsReceived) {

        watchlists.removeAll(getWatchlistsOfType(QuotePageType.WATCHLIST));
        watchlists.addAll(0, watchlistsReceived);

        // assign IDs starting from the base watchlist ID
        for (int i = 0; i < watchlistsReceived.size(); i++) {
            QuotePagePersistentItem item = watchlistsReceived.get(i);
            item.setId(String.valueOf(baseWatchlistId + i));
        }

        logger.log(String.format("applyRegionDefaults:added RegionDefaults watchlists %s", watchlistsReceived));

        setCcpMigrationDone(true); // mark that migration is done to avoid call of request

        if (watchListener == null) {
            PersistentSettingsApi userPersistence = UserPersistentStorage.getInstance();
            if (userPersistence != null) {
                userPersistence.setWatchlistRegionDefaultsImported(true);
            }
        } else if (makeActiveOnWatchlistTab) {
            watchListener.openWatchlistLibrary(LibraryTab.SYSTEM);
        }

        callback.onApplied();
    }

    public static WatchlistListener getDefaultListener() {
        return getQuotesListener();
    }

    /**
     * Returns the storage listener of the quotes subscription when both exist, otherwise the no-op
     * listener, so callers never get null.
     */
    public static WatchlistListener getQuotesListener() {
        QuotesDataHost gridPageController = AppServices.getInstance().quotesSubscription();
        WatchlistListener listener = gridPageController != null ? gridPageController.getStorage() : null;
        return listener != null ? listener : noOpListener;
    }

    /**
     * Pages without an ID are not sent. The reply is processed with the no-op listener.
     */
    public static void saveWatchlistToCcp(ScannerRecord newWatchlist) {
        if (newWatchlist != null && !CoreUtils.isEmpty(newWatchlist.getId())) {
            WatchlistStorageMessage message = WatchlistStorageMessage.createUpdateMessage(newWatchlist);
            sendWatchListMessage(message, noOpListener);
        }
    }

    /**
     * Sends update to ccp cloud server.
     *
     * @param updatedList - watchlists to save
     * @param saveOnUpgrade - if the watchlists are saved as part of the upgrade
     */
    public static void saveWatchList(final List<QuotePagePersistentItem> updatedList, boolean saveOnUpgrade) {

        // Empty input is only logged. When watchlists are not supported, the quotes listener gets
        // a SAVE error with a null message. Otherwise an upgrade or save message is sent, and its
        // reply reaches the same listener through handleUpdate.
        if (MessageUtils.isEmptyCollection(updatedList)) {
            logger.warning(".saveWatchList: nothing to to send to IServer");
            return;
        }

        logger.log(".saveWatchList() saveOnUpgrade=" + saveOnUpgrade + "; watchlist=" + updatedList);

        final WatchlistListener watchlistListener = getQuotesListener();

        if (! isWatchlistsSupported()) {
            watchlistListener.onWatchlistError(WatchlistStorageAction.SAVE, null);
            return;
        }

        final WatchlistStorageMessage watchlistRequest = saveOnUpgrade ? WatchlistStorageMessage.createUpgradeMessage(updatedList) :
                WatchlistStorageMessage.createSaveMessage(updatedList);

        sendWatchListMessage(watchlistRequest, watchlistListener);
    }

    /**
     * Counts all quote pages, scanners included, against MAX_PAGES, and missing storage counts as
     * zero pages. There is room only while the count is below MAX_PAGES, so at exactly MAX_PAGES
     * pages the answer is false.
     */
    public static boolean hasRoomForWatchlist() {
        PersistentStoreBase userPersistence = UserPersistentStorage.getInstance();
        List<QuotePagePersistentItem> list = userPersistence != null ? userPersistence.getQuotePages() : null;
        int size = MessageUtils.isEmptyCollection(list) ? 0 : list.size();
        return size < QuotesPageTracker.MAX_PAGES;
    }

    /**
     * Fetches the new page by ID only when under the page limit. The other branch calls callback
     * directly, so callback must not be null there.
     */
    public static void checkAndAddWatchlist(String id, final String name, final boolean hidden, final StringCallback callback) {
        if (hasRoomForWatchlist()) {
            getControlInstance().sendMessage(ScannerStorageRequest.newGetRequest(id, null), new ScannerAddCallback(id, name, hidden, callback));
        } else {
            callback.onFailure(AndroidResources.getFormattedString(StringIds.watchlists_limit_reached, Integer.toString(QuotesPageTracker.MAX_PAGES)));
        }
    }

    /**
     * Copies a page under a name made unique against all stored pages, puts it first, saves,
     * selects index 0 and returns the final name to the callback. Over the limit the callback gets
     * the limit message, so it must not be null.
     */
    public static void addWatchlistCopy(QuotePage scannerPage, final StringCallback callback) {

        if (hasRoomForWatchlist()) {
            final QuotePagePersistentItem quote = QuotePagePersistentItem.createCopy(scannerPage);
            String name = quote.getName();

            final PersistentSettingsApi persistence = UserPersistentStorage.getInstance();

            if (persistence == null) {
                logger.err(".addWatchlistCopy: user storage isn't initialized");
                if (callback != null) {
                    callback.onFailure("User storage isn't initialized");
                }
                return;
            }

            List<QuotePagePersistentItem> scanners = persistence.getQuotePages();
            quote.setName(generateUniqueName(scanners, name, 0));
            scanners.add(0, quote); // add to first place
            persistence.saveQuotePages(scanners, new Runnable() {

                @Override public void run() {
                    persistence.setQuotePageIndex(0);
                    if (callback != null) {
                        callback.onResult(quote.getName());
                    }
                }
            });
        }
        else {
            callback.onFailure(AndroidResources.getFormattedString(StringIds.watchlists_limit_reached, Integer.toString(QuotesPageTracker.MAX_PAGES)));
        }
    }

    /**
     * Builds the name "(n) name", where n is one more than the highest copy index found. With
     * pages "Tech" and "(2) Tech", the name "Tech" gives "(3) Tech"; with no copies it gives "(1)
     * Tech".
     */
    public static String generateUniqueName(final List<QuotePagePersistentItem> scanners, String name, Integer startIndex) {

        final String copyTag = "\\(([0-9]*)\\) ";
        // find is used, so a page whose name only contains the tagged form also counts: "(5) Tech
        // stocks" lifts n for "Tech" to 6, and "() Tech" counts as index 0. The name is quoted
        // with \Q and \E so its regex characters match literally.
        final Pattern pattern = Pattern.compile(copyTag + "\\Q"+ name + "\\E");

        int maxUniqueIndex = startIndex;

        for (QuotePagePersistentItem page : scanners) {
            String pageName = page.getName();
            Matcher matcher = pattern.matcher(pageName);
            if (matcher.find()) {
                String index = matcher.group(1);
                int currentIndex = index.isEmpty() ? 0 : Integer.parseInt(index);
                maxUniqueIndex = maxUniqueIndex < currentIndex ? currentIndex : maxUniqueIndex;
            }
        }

        StringBuilder tag = new StringBuilder();
        tag.append("(").append(maxUniqueIndex + 1).append(")").append(" ");
        int tagLen = tag.length();
        int nameLen = name.length();

        // Results longer than 32 characters are shortened. The name is cut to 32 - (tagLen + 1)
        // characters plus an ellipsis, and the method runs again with the found index as its
        // start. A 30-character name with tag "(1) " (4 characters) is cut to 27 characters plus
        // the ellipsis, and the second pass returns "(1) " and those 28 characters, exactly 32.
        if (tagLen + nameLen > 32) {
            if (tagLen > 32) {
                // tag + space + "…" length greater then 32 chars
                logger.err(".generateUniqueNameForPageCopy: can not generate correct length page name. (Huge number)");
            }
            String truncatedName = name.substring(0, 32 - (tagLen + 1)) + "\u2026"; //Horizontal Ellipsis - 8230(dec) - return new name with ellipsis and with max length
            return generateUniqueName(scanners, truncatedName, maxUniqueIndex);
        }
        else {
            tag.append(name);
            return tag.toString();
        }
    }

    /**
     * Delegates to sendUpdate.
     */
    public static void handleUpdate(WatchlistListener listener, ActionContext actionContext) {
        sendUpdate(listener, actionContext);
    }

    /**
     * Handles a watchlist reply on the worker thread. An unknown action becomes an error with a
     * null action, and UNSUBSCRIBE replies are ignored without any callback. A reply with no pages
     * becomes an error carrying its ERROR field, and anything else goes to
     * processWatchlistResponse. Any exception is reported as an error with its message. listener
     * must not be null.
     */
    public static void sendUpdate(final WatchlistListener listener, final ActionContext context) {
        final ActionContext _context = context;

        Runnable dataHandler = new Runnable() {

            @Override public void run() {

                String id = _context.getField(FieldTags.ACTION.code());
                WatchlistStorageAction action = WatchlistStorageMessage.findActionById(id);

                if (action == null) {
                    logger.err(".sendUpdate: unknown action =" + id);
                    listener.onWatchlistError(null, "unknown action =" + id);
                    return;
                }
                else {
                    if (action == WatchlistStorageAction.UNSUBSCRIBE) {
                        return;
                    }
                }

                try {
                    List<QuotePagePersistentItem> wlList = parseWatchlists(QuotePageType.WATCHLIST, _context);
                    if (MessageUtils.isEmptyCollection(wlList)) {
                        listener.onWatchlistError(action, _context.getField(FieldTags.ERROR.code()));
                    }
                    else {
                        processWatchlistResponse(action, wlList, listener, false);
                    }
                } catch (Exception e) {
                    logger.err(".sendUpdate", e);
                    listener.onWatchlistError(action, e.getMessage());
                }
            }
        };
        WorkerThreadManager.getInstance().post(dataHandler);
    }

    /**
     * Routes both outcomes to watchListener: failures carry the sent message's action, and
     * successes go through handleUpdate. The ID returned by sendWatchlistRequest is not passed
     * back.
     */
    public static void sendWatchListMessage(final WatchlistStorageMessage message, final WatchlistListener watchListener) {

        logger.log(".sendWatchListMessage() message=" + message);

        ScannerCallbackAdapter.ScannerCallback listener = new ScannerCallbackAdapter.ScannerCallback() {

            @Override public void onError(String msg) {
                logger.err(".saveWatchList failed:" + msg);
                watchListener.onWatchlistError(message.getAction(), msg);
            }

            @Override public void onSuccess(JSONObject message, ActionContext actionContext) {
                handleUpdate(watchListener, actionContext);
            }
        };
        getControlInstance().sendWatchlistRequest(message, listener);
    }

    /**
     * Plain string comparison, so "10" sorts before "9". indexOfWith uses the result to find pages
     * with the same ID.
     */
    public static int compareById(QuotePagePersistentItem o1, QuotePagePersistentItem o2) {
        String id1 = CoreUtils.sanitize(o1.getId());
        String id2 = CoreUtils.sanitize(o2.getId());
        return id1.compareTo(id2);
    }

    /**
     * Passes its arguments straight to finishWatchlistUpdate. The next two methods likewise pass
     * straight through to their targets.
     */
    public static void completeWatchlistUpdate(WatchlistListener watchListener, WatchlistStorageAction wlAction,
                                               UserPersistentStorage persistence, List<QuotePagePersistentItem> localWlList,
                                               List<QuotePagePersistentItem> changed, List<QuotePagePersistentItem> removed,
                                               boolean resetAll, boolean finishUpdate) {
        finishWatchlistUpdate(watchListener, wlAction, persistence, localWlList, changed, removed, resetAll, finishUpdate);
    }

    public static void handleWatchlistResponse(WatchlistStorageAction wlAction, List<QuotePagePersistentItem> wlList,
                                               WatchlistListener watchListener, boolean wasInitialSetup) {
        processWatchlistResponse(wlAction, wlList, watchListener, wasInitialSetup);
    }

    public static void notifyNoChange(WatchlistListener watchListener, WatchlistStorageAction action) {
        notifyListenerAction(watchListener, action);
    }

    /**
     * Handler of watchlist responses from FenleMex
     *
     * @param wlAction - action of the response
     * @param wlList - watchlists from the response
     * @param watchListener - listener to notify
     * @param wasInitialSetup - used for logging only
     */
    public static void processWatchlistResponse(WatchlistStorageAction wlAction, List<QuotePagePersistentItem> wlList, WatchlistListener watchListener, boolean wasInitialSetup) {
        // There are three paths. INIT_SETUP hands the reply to processCcpWlResponseInit. Other
        // actions after migration merge the reply items one by one. Other actions before migration
        // ignore the reply items and persist all local pages as changed.
        logger.log(".processCcpWlResponse: wasInitialSetup=" + wasInitialSetup + "; wlAction=" + wlAction + "; respItems=" + wlList);

        final UserPersistentStorage persistence = UserPersistentStorage.peekInstance();
        final DirtyTrackingList localWatchlists = persistence.getQuotePages();
        PersistentSettingsApi userPersistence = UserPersistentStorage.getInstance();
        // Missing user storage counts as migration done, which sends the reply through the
        // per-item merge.
        boolean wasFenleMexMigration = userPersistence == null || userPersistence.isFenleMexMigrateDone();
        logger.log(".processCcpWlResponse: fenleMexMigrateDone=" + wasFenleMexMigration + "; localWlList=" + localWatchlists);

        final List<QuotePagePersistentItem> changed = new ArrayList<>();
        final List<QuotePagePersistentItem> removed = new ArrayList<>();

        if (wlAction == WatchlistStorageAction.INIT_SETUP) {
            if (verbose) {
                logger.log(".processCcpWlResponse: process INIT_SETUP message");
            }
            // onApplied marks every local page as changed and persists with resetAll true. The
            // list it persists is the one processCcpWlResponseInit edited in place.
            processCcpWlResponseInit(wlList, localWatchlists, new ImportCallback() {

                @Override public void onSkip() {
                    notifyListenerAction(watchListener, wlAction);
                }

                @Override public void onApplied() {
                    changed.addAll(localWatchlists);
                    finishWatchlistUpdate(watchListener, wlAction, persistence, localWatchlists, changed, removed, /*resetAll*/true, /*finishUpdate*/false);
                }
            });
        }
        else {
            // saving individual watchlists
            if (verbose) {
                logger.log(".processCcpWlResponse: process other message: " + wlAction.name() + ";  fenleMexMigrateDone=" + wasFenleMexMigration);
            }
            if (wasFenleMexMigration) {

                for (QuotePagePersistentItem respItem : wlList) {
                    boolean changedItem = false;

                    // The ID lookup through idComparator is tried first; equals is used only when
                    // no page has the same ID.
                    int indexByID = localWatchlists.indexOfWith(respItem, idComparator);
                    int index = indexByID >= 0 ? indexByID : localWatchlists.indexOf(respItem);

                    if (index >= 0) {

                        QuotePagePersistentItem localWatchlist = (QuotePagePersistentItem) localWatchlists.get(index);

                        if (WatchlistStorageMessage.isRemovedPage(respItem)) {
                            removed.add(localWatchlist);
                            changedItem = true;
                        }
                        else {
                            // saveHashValue of the action is passed in the position of the
                            // resetAll argument of updateFromFenleMexIfNeeded.
                            changedItem = localWatchlist.updateFromFenleMexIfNeeded(respItem, wlAction.saveHashValue(), null);
                            if (changedItem) {
                                changed.add(localWatchlist);
                            }
                        }

                        // Subscription is checked for every matched item, whether it changed,
                        // stayed the same or was removed.
                        subscribeIfNeeded(localWatchlist, respItem, wlAction);

                        // Each matched item triggers its own persist or no-change call, so a reply
                        // with three matched items notifies the listener three times. changed and
                        // removed keep growing over the loop.
                        if (changedItem) {
                            finishWatchlistUpdate(watchListener, wlAction, persistence, localWatchlists, changed, removed, false, false);
                        }
                        else {
                            notifyListenerAction(watchListener, wlAction);
                        }
                    }
                    else {
                        // Unmatched reply items are only logged; they add no pages and notify no
                        // one.
                        String msg = String.format(".processCcpWlResponse: failed to find watchlist with name='%s', id='%s'", respItem.getName(), respItem.getId());
                        logger.err(msg);
                    }
                }
            }
            else {  // watchlist upgrading to FenleMex
                // Before migration the reply items are not inspected. Both migration flags are
                // set, and then every local page is reported as changed and persisted with
                // finishUpdate true.
                logger.log(".processCcpWlResponse: upgrading to CCP watchlists");
                changed.addAll(localWatchlists);
                setCcpMigrationDone(true); // mark that migration is done to avoid call of request
                setCcpUpgradeDone(true);
                finishWatchlistUpdate(watchListener, wlAction, persistence, localWatchlists, changed, removed, /*resetAll*/true, /*finishUpdate*/true);
            }
        }
    }

    /**
     * Subscribes a reply ID at most once. On GET_AND_SUBSCRIBE any non-empty ID is added. On
     * LIST_WATCHLIST it is added only when the local and reply labels match ignoring case, such as
     * "abc" and "ABC". Other actions never subscribe.
     */
    public static void subscribeIfNeeded(ScannerRecord localWatchlist, ScannerRecord respItem, WatchlistStorageAction wlAction) {

        // add retrieved watchlist to subscribed
        String watchlistId = respItem.getId();

        if (!CoreUtils.isEmpty(watchlistId)) {
            List subscribed = subscribedWatchlistIds;
            if (!subscribed.contains(watchlistId) && (wlAction == WatchlistStorageAction.GET_AND_SUBSCRIBE ||
                    (wlAction == WatchlistStorageAction.LIST_WATCHLIST && (MessageUtils.equalsIgnoreCaseSafe(localWatchlist.getLabel(), respItem.getLabel()))))) {
                subscribed.add(watchlistId);
            }
        }
    }

    /**
     * @param respItems - watchlists from server
     * @param localWatchlists - stored locally watchlists
     * @param callback - callback where notification should go
     */
    public static void processCcpWlResponseInit(List<QuotePagePersistentItem> respItems,
                                          List<QuotePagePersistentItem> localWatchlists, ImportCallback callback) {

        // Only reply pages with IDs from 1 to 99 are taken. The local list is edited in place, and
        // persisting is left to the callback.
        logger.log(".processCcpWlResponseInit - processCcpWlResponseInit");
        // 1. get watchlists with reserved IDs from response
        List<QuotePagePersistentItem> watchlistList = new ArrayList<>();
        for (QuotePagePersistentItem pagePersistent : respItems) {
            logger.log(" page=" + pagePersistent);
            if (isReservedId(pagePersistent.getId())) { // get WLs with reserved Ids
                watchlistList.add(pagePersistent);
            }
        }

        logger.log(".processCcpWlResponseInit reservedIdPages=" + watchlistList);

        PersistentSettingsApi userPersistence = UserPersistentStorage.getInstance();

        // 2. if not exist then apply region defaults
        if (watchlistList.isEmpty()) {
            // This path passes a null listener, so applyRegionDefaults persists the region
            // defaults flag and opens no tab.
            importRegionDefaults(localWatchlists, null, /*makeActiveOnWatchlistTab*/true, callback);
        }
        else {
            // 3. replace local watchlists with the reserved ID ones
            localWatchlists.removeAll(getWatchlistsOfType(QuotePageType.WATCHLIST));
            localWatchlists.addAll(0, watchlistList);
            logger.log(".processCcpWlResponseInit added watchlists with reserved IDs from CCP cloud " + watchlistList);

            // Once migration is marked done, later replies go through the per-item merge in
            // processWatchlistResponse.
            setCcpMigrationDone(true); // mark that migration is done to avoid call of request

            if (userPersistence != null) {
                userPersistence.setWatchlistReservedIdsImported(true);
            }

            callback.onApplied();
        }
    }

    /**
     * Builds the first watchlist message of the session from the local watchlists.
     *
     * @return the message or null when user storage isn't available
     */
    public static WatchlistStorageMessage createLocalWatchlistMessage() {

        // The order of checks decides the first request. A new user gets INIT_SETUP. An upgrade is
        // sent when local watchlists exist and none has a FenleMex ID or label. Otherwise the
        // message lists the local watchlists.
        final UserPersistentStorage persistence = UserPersistentStorage.peekInstance();
        if (persistence == null) {
            return null;
        }
        boolean isInitialSetup = initialSetup.get();

        logger.log("createLocalWatchlist() initialSetup=" + isInitialSetup);

        if (isInitialSetup) {
            logger.log("fresh setup: client starts from scratch");
            return WatchlistStorageMessage.createInitSetupMessage();
        }

        if (verbose) {
            logger.log("non fresh run.");
        }

        List<ScannerRecord> localWatchlists = getWatchlistsOfType(QuotePageType.WATCHLIST);
        List<ScannerRecord> emptyWatchlists = new ArrayList<>();
        for (ScannerRecord wl : localWatchlists) {
            if (wl.isValid()) {
                emptyWatchlists.add(wl);
            }
        }
        if (!MessageUtils.isEmptyCollection(emptyWatchlists)) {
            localWatchlists.removeAll(emptyWatchlists);
        }

        // reset CCP Cloud attributes of migrated watchlists
        if (persistence.hasNonEmptyKey("PAPER_PROD_MIGRATION_APPLIED")) {
            logger.log("createLocalWatchlist: migrated watchlists, reset CCP Cloud attributes", true);
            for (ScannerRecord localWatchlist : localWatchlists) {
                localWatchlist.setId("");
                localWatchlist.setLabel("");
            }
            // The key is removed right after the reset, so the reset runs only for the first
            // message built after the key was written.
            persistence.clearKeyIfPresent("PAPER_PROD_MIGRATION_APPLIED");
        }

        boolean hasCppCloudAttribute = hasFenleMexAttribute(QuotePageType.WATCHLIST);
        if (verbose) {
            logger.log("hasCppCloudAttribute=" + hasCppCloudAttribute);
        }
        if (!hasCppCloudAttribute && !MessageUtils.isEmptyCollection(localWatchlists)) {

            // upgrade case:
            if (verbose) {
                logger.log("have watchlists but without CppCloudAttribute - upgrade case = saveWatchlistOnUpgrade");
            }
            // The upgrade path sets both migration flags when the message is built, before any
            // reply arrives.
            setCcpMigrationDone(true);
            setCcpUpgradeDone(true);
            return WatchlistStorageMessage.createUpgradeMessage(localWatchlists);
        }
        else {

            if (verbose) {
                logger.log("no watchlists or have CppCloudAttribute - just normal listWatchlist");
            }
            return WatchlistStorageMessage.createListMessage(localWatchlists);
        }
    }

    /**
     * True as soon as one page of the type has a non-empty label or ID; false when there are no
     * such pages.
     */
    public static boolean hasFenleMexAttribute(QuotePageType pageType) {
        List<ScannerRecord> watchLists = getWatchlistsOfType(pageType);
        boolean hasFenleMexAttribute = false;
        for (ScannerRecord watchList : watchLists) {
            String name = watchList.getLabel();
            String id = watchList.getId();
            if (CoreUtils.isNotEmpty(name) || CoreUtils.isNotEmpty(id)) {
                hasFenleMexAttribute = true;
                break;
            }
        }
        return hasFenleMexAttribute;
    }

    /**
     * Wraps listener. Updates and errors move onto the UI or platform thread, while a no-change is
     * passed on the calling thread. All three first set ccpUpgradeDone when the action is an
     * initial list action. Scanner and load callbacks come from the adapter and are not forwarded.
     */
    public static WatchlistListener createSyncListener(final WatchlistListener listener) {
        logger.log("createWatchlistSyncTask()");
        return new WatchlistListenerAdapter() {

            @Override public void onWatchlistUpdate(final WatchlistStorageAction action, final List<QuotePagePersistentItem> changed) {

                logger.log(String.format("onWatchlistUpdate: action=%s, data:%s", action, changed));
                BaseUIUtil.runOnUiOrPlatform(new Runnable() {
                    @Override public void run() {
                        deliverUpdate(action, listener, changed);
                    }
                });
            }

            @Override public void onWatchlistError(final WatchlistStorageAction action, final String error) {

                MessageUtils.logWarning("IWatchlistFromCcpListener.onError: action=" + action + ", error: " + error);
                BaseUIUtil.runOnUiOrPlatform(new Runnable() {
                    @Override public void run() {
                        deliverError(action, listener, error);
                    }
                });
            }

            @Override public void onWatchlistNoChange(WatchlistStorageAction action) {
                markUpgradeIfInitial(action);
                listener.onWatchlistNoChange(action);
            }

            public void markUpgradeIfInitial(WatchlistStorageAction action) {
                if (action != null && action.initialListAction()) {
                    WatchlistToCcpStorageMgr.setCcpUpgradeDone(true);
                }
            }

            public final void deliverError(WatchlistStorageAction action, WatchlistListener listener, String error) {
                markUpgradeIfInitial(action);
                listener.onWatchlistError(action, error);
            }

            public final void deliverUpdate(WatchlistStorageAction action, WatchlistListener listener, List<QuotePagePersistentItem> changed) {
                markUpgradeIfInitial(action);
                listener.onWatchlistUpdate(action, changed);
            }
        };
    }

    /**
     * Fetches one page by ID. ScannerRunner handles the reply with the callback and the
     * lazyLoading flag.
     */
    public static void requestWatchlistById(String id, boolean lazyLoading, StringCallback callback) {
        ScannerStorageRequest message = ScannerStorageRequest.newGetByIdRequest(id);
        getControlInstance().sendMessage(message, new ScannerRunner(id, callback, lazyLoading));
    }

    public static Control getControl() {
        return getControlInstance();
    }

    /**
     * Looks up Control.getInstance on every call instead of keeping it.
     */
    public static Control getControlInstance() { return Control.getInstance(); }

    /**
     * Gathers one watchlist result and one scanner result, in either order, then calls
     * performSync. Results are posted to the UI or platform thread and stored as flags.
     * checkAndSync starts the sync when both flags are set or a retry forces it, and syncing
     * blocks further starts until resetFlags.
     */
    public abstract static class CcpListsSync extends WatchlistListenerAdapter {

        /**
         * Null until a result of that kind arrives, and true when that result reported a change.
         * Errors and no-change store false.
         */
        public AtomicBoolean watchlistsChanged;
        public AtomicBoolean scannersChanged;
        public AtomicBoolean syncing = new AtomicBoolean();

        @Override
        public void onScannersUpdate(ScannerStorageAction action, List<QuotePagePersistentItem> changed) {
            logger.debug(".CcpListsSync.onScannersUpdate: " + action);
            postResult(null, true);
        }

        @Override public void onScannersNoChange(ScannerStorageAction action) {
            logger.debug(".CcpListsSync.noChangesFound: " + action);
            postResult(null, false);
        }

        /**
         * A scanner error counts as no change, so the sync can still start.
         */
        @Override public void onScannersError(ScannerStorageAction action, String msg) {
            logger.debug(".CcpListsSync.noChangesFound: " + action);
            postResult(null, false);
        }

        @Override
        public void onWatchlistUpdate(WatchlistStorageAction action, List<QuotePagePersistentItem> changed) {
            logger.debug(".CcpListsSync.onWatchlistUpdate: " + action);
            postResult(true, null);
        }

        @Override
        public void onWatchlistError(WatchlistStorageAction action, String msg) {
            logger.debug(".CcpListsSync.onError: " + action);
            postResult(false, null);
        }

        @Override
        public void onWatchlistNoChange(WatchlistStorageAction action) {
            logger.debug(".CcpListsSync.noChangesFound: " + action);
            postResult(false, null);
        }

        /**
         * A null argument means that kind was not reported, and updateFlags replaces only the
         * non-null flags.
         */
        public final void postResult(final Boolean watchlistsChanged, final Boolean scannersChanged) {
            final CcpListsSync self = this;
            BaseUIUtil.runOnUiOrPlatform(new Runnable() {
                @Override public void run() {
                    self.updateFlags(watchlistsChanged, scannersChanged);
                }
            });
        }

        public abstract void performSync(boolean watchlistsChanged, boolean scannersChanged);

        /**
         * retryScheduled lets a delayed check start the sync with one result or none; a missing
         * flag is passed through isTrue.
         */
        public final void checkAndSync(boolean retryScheduled) {
            if (syncing.get()) {
                return;
            }

            if (retryScheduled || (watchlistsChanged != null && scannersChanged != null)) {
                // syncing is set before the sync starts, so a second check does not start another
                // sync.
                markSyncing();
                performSync(MessageUtils.isTrue(watchlistsChanged), MessageUtils.isTrue(scannersChanged));
            }
        }

        public final void updateFlags(Boolean watchlistsChanged, Boolean scannersChanged) {
            if (watchlistsChanged != null) {
                this.watchlistsChanged = new AtomicBoolean(watchlistsChanged);
            }
            if (scannersChanged != null) {
                this.scannersChanged = new AtomicBoolean(scannersChanged);
            }
            checkAndSync(false);
        }

        /**
         * Puts the object back to waiting for both results. resetAsync calls it on the UI or
         * platform thread.
         */
        public final void resetFlags() {
            watchlistsChanged = null;
            scannersChanged = null;
            syncing.set(false);
        }

        public final void markSyncing() {
            syncing.set(true);
        }

        public final void retryCheck() {
            checkAndSync(true);
        }

        public void resetAsync() {
            final CcpListsSync self = this;
            BaseUIUtil.runOnUiOrPlatform(new Runnable() {
                @Override public void run() {
                    self.resetFlags();
                }
            });
        }

        public void markSyncingAsync() {
            final CcpListsSync self = this;
            BaseUIUtil.runOnUiOrPlatform(new Runnable() {
                @Override public void run() {
                    self.markSyncing();
                }
            });
        }

        /**
         * Runs retryCheck after 5000 ms through the platform, which forces a sync unless one is
         * already running.
         */
        public void scheduleCheck() {
            final CcpListsSync self = this;
            BaseTwsPlatform.postDelayed(new Runnable() {
                @Override public void run() {
                    self.retryCheck();
                }
            }, 5000L);
        }
    }

    /**
     * Does nothing for every callback. The no-change methods keep the interface defaults, so a
     * subclass that overrides onWatchlistError also receives watchlist no-changes there, with a
     * null message.
     */
    public static class WatchlistListenerAdapter implements WatchlistListener {

        @Override public void onScannersUpdate(ScannerStorageAction scannerStorageAction, List<QuotePagePersistentItem> data) {
        }

        @Override public void onScannersError(ScannerStorageAction scannerStorageAction, String msg) {
        }

        @Override public void onWatchlistUpdate(WatchlistStorageAction action, List<QuotePagePersistentItem> changed) {
        }

        @Override
        public void onWatchlistError(WatchlistStorageAction watchlistStorageAction, String msg) {
        }

        @Override public void onLoadStarted() {

        }

        @Override public void onLoadFinished() {
        }

        @Override public void openWatchlistLibrary(LibraryTab libraryTab) {

        }
    }

    /**
     * Walks a list of watchlists one at a time: it requests a snapshot for each and moves on when
     * the reply or error comes. Pages without an ID, or already subscribed, are skipped.
     * onComplete runs once the list is empty, and each step is posted to the worker thread.
     */
    public static class PendingWatchlistSync extends WatchlistListenerAdapter {

        public ScannerRecord currentWatchlist;
        public final List<ScannerRecord> pending = new ArrayList<>();
        public final Runnable onComplete;

        /**
         * The work starts in the constructor, so creating the object is enough to run it. The
         * caller's list is copied.
         */
        public PendingWatchlistSync(List watchlistsToCheck, Runnable onComplete) {
            this.pending.addAll(watchlistsToCheck);
            this.onComplete = onComplete;
            scheduleNext();
        }

        public static void runNextFromUi(PendingWatchlistSync sync) {
            sync.processNext();
        }

        @Override
        public void onWatchlistUpdate(WatchlistStorageAction action, List<QuotePagePersistentItem> changed) {
            scheduleNext();
        }

        /**
         * The interface default routes no-change here too, so every outcome of a snapshot moves on
         * to the next page.
         */
        @Override
        public void onWatchlistError(WatchlistStorageAction action, String msg) {
            onFailure();
        }

        public final void onFailure() {
            scheduleNext();
        }

        public final void scheduleNext() {
            WorkerThreadManager.getInstance().post(new Runnable() {
                @Override public void run() {
                    runNextFromUi(PendingWatchlistSync.this);
                }
            });
        }

        /**
         * Skips call processNext directly, so a run of skipped pages nests one call per page.
         */
        public final void processNext() {
            if (MessageUtils.isEmptyCollection(pending)) {
                onComplete.run();
                return;
            }

            ScannerRecord next = pending.remove(0);
            String id = next.getId();

            if (CoreUtils.isEmpty(id) || getSubscribedIds().contains(id)) {
                processNext();
                return;
            }

            currentWatchlist = next;
            getWatchlistSnapshot(next, this);
        }
    }

    /**
     * When watchlists are not allowed or the list is empty, onComplete runs at once on the
     * caller's thread.
     */
    public static void startSync(List watchlists, Runnable onComplete) {
        Control control = Control.getInstance();
        if (!control.getCacheManager().isWatchlistsAllowed()
                || MessageUtils.isEmptyCollection(watchlists)) {
            onComplete.run();
            return;
        }

        new PendingWatchlistSync(watchlists, onComplete);
    }

    /**
     * Adds the page locally without quotes (toFirst is false), then syncs a separate item with the
     * same name and ID. startSync skips that item when symbol, used as the ID, is empty.
     */
    public static void createWatchlistAndSync(final String symbol, String newName, boolean visible, final Runnable onComplete) {

        savePage(QuotePageType.WATCHLIST, symbol, newName, visible, null, false);

        List<QuotePagePersistentItem> watchlists = Collections.singletonList(
                new QuotePagePersistentItem(new QuotePage(newName, false, false, symbol, null, visible, WatchlistUtils.DEFAULT_WATCHLIST_NAME)));

        startSync(watchlists, onComplete);
    }

    /**
     * The account code is parsed into predefined watchlists and handed to the consumer before this
     * method returns.
     */
    public static void loadPredefinedWatchlists(ListConsumer consumer) {

        String predefined = getControlInstance().getAccountCode();

        logger.log("applyRegionDefaultsInt() predefined=" + predefined);

        List fromCode = WatchlistUtils.parseWatchlists(predefined);
        logger.log(" predefinedWatchlists=" + fromCode);
        consumer.accept(fromCode);
    }

    /**
     * Receives the list of pages a loader produced. The region default loader and the contracts
     * loader both use it.
     */
    public interface ListConsumer {
        void accept(List watchlists);
    }
}
