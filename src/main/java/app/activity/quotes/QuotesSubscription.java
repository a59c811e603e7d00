/*
 * Keeps live quote subscriptions for the rows of a quotes page in step with the watchlists and
 * scanners held in CCP storage. startState asks the storage manager to load both, and the two
 * listener fields below receive the results, update the current page and, through performSync,
 * call refreshSubscription. refreshSubscription uses subscribeRows to compare the rows against the
 * visible and invisible sets from the previous pass, and sends one record batch through Control.
 * The current watchlist has its own subscription: its key is stored in subscribedKey and released
 * by unsubscribeKey. The atomic subscribeNeeded flag is shared across threads and turns repeated
 * storage callbacks into a single adapter notification, while most callbacks are moved to the UI
 * thread and storage work to a worker thread.
 */
package app.activity.quotes;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import app.client.SubscriptionManager;
import app.compat.AndroidResources;
import app.contract2.ContractDescriptor;
import app.contract2.ContractDetailsOpener;
import app.contract2.SecType;
import app.quotes.QuotePage;
import app.quotes.QuotesDataHost;
import app.quotes.QuotesPageTracker;
import app.quotes.QuotesTableRow;
import app.rules.ScannerContent;
import app.activity.base.ActivityHost;
import app.activity.base.BaseActivity;
import sab.gt.app.R;
import app.shared.activity.base.ActivityStateHandler;
import app.shared.activity.base.ActivityStateHost;
import app.shared.activity.base.BaseSubscription;
import app.shared.activity.base.ExpandedRowSubscription;
import app.shared.activity.base.StatefulActivityHolder;
import app.shared.activity.base.SubscriptionCallbacks;
import shared.app.BaseTwsPlatform;
import shared.app.WorkerThreadManager;
import app.shared.fenlemex.WatchlistToCcpStorageMgr;
import app.shared.persistent.QuotePagePersistentItem;
import app.shared.ui.table.ItemFilter;
import app.shared.util.BaseUIUtil;
import app.watchlist.QuotePersistentItem;

import fenlemex.ScannerRecord;
import fenlemex.ScannerStorageAction;
import fenlemex.WatchlistStorageMessage.WatchlistStorageAction;

import control.AllowedFeatures;
import control.Control;
import control.OrderTicket;
import control.Record;

import text.CoreUtils;

import utils.DirtyTrackingList;
import utils.MessageUtils;
import utils.SimulationState;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class QuotesSubscription extends StatefulActivityHolder implements QuotesDataHost {

   /** Makes the persisted quote item of a contract (conid@exchange) for the subscription's pages. */
   public interface QuoteFactory {
      QuotePersistentItem createQuote(String conidEx);
   }

   /**
    * Shared by every instance; each call builds a new item from a ContractDescriptor parsed from
    * the given conid@exchange string.
    */
   private static final QuoteFactory QUOTE_FACTORY =
         conidEx -> new QuotePersistentItem.QuotePersistentItemBuilder(new ContractDescriptor(conidEx)).build();

   /**
    * Static, so it affects all instances. When set, subscribeRows resets the main record of a row
    * that moves from visible to invisible.
    */
   public static boolean sResetRecordFlags;
   /**
    * Scanner model for the current page. refreshSubscription reuses it only while its page id
    * matches the current page's id, and pauseScanner and releaseScanner act on it when it is
    * non-null.
    */
   public QuotesScannerModel scannerSubscription;
   /**
    * Watchlist whose CCP subscription is active. subscribeCurrentWatchlist compares against its id
    * to skip a repeat subscribe, and stopState and attachHost clear it.
    */
   public ScannerRecord currentWatchlist;
   public boolean keepSubscriptions;
   /**
    * Plain string keys, kept free of duplicates by addKey and emptied by stopState.
    */
   public List keys;
   /**
    * Row list shared with getRows, getQuoteRows and getItems, all of which return this same
    * reference.
    */
   public List rows;

   /** The quote items of this subscription's pages are made by it (e.g. the combo legs page, one a leg). */
   public QuoteFactory getQuoteFactory() {
      return QUOTE_FACTORY;
   }

   /**
    * Created once in the constructor through the overridable createPageTracker, so subclasses can
    * supply another tracker.
    */
   public final QuotesPageTracker tracker;
   public QuotesRecordHandler pageHolder;
   public QuotesDataListener fragmentHolder;
   public boolean loading;
   public boolean reloadNeeded;
   public QuotesView quotesView;
   /**
    * Rows whose main record was requested in the last subscribeRows pass. unsubscribeRow flags a
    * row only when it finds the row here or in the invisible set.
    */
   public final List subscribedVisibleRows = new ArrayList<>();
   /**
    * Rows tracked as invisible in the last pass. A row is added here even when
    * allowsInvisibleSubscribe returns false and no derived record was requested.
    */
   public final List subscribedInvisibleRows = new ArrayList<>();
   /**
    * Set from storage threads and the UI thread. Callbacks use compareAndSet(false, true) so that
    * only the first of several callbacks notifies the adapter, and notifyIfSubscribeNeeded uses
    * compareAndSet(true, false) to consume the flag.
    */
   public final AtomicBoolean subscribeNeeded = new AtomicBoolean();
   /**
    * Used only in CN builds. It is true while the current page has rows that isVisibleRow accepts,
    * meaning rows whose security type is still null or unknown.
    */
   public AtomicBoolean secTypesPending = new AtomicBoolean();
   /**
    * Key returned by getAndSubscribeForWatchlist on a worker thread; unsubscribeKey forwards it to
    * the dispatcher and clears it.
    */
   public String subscribedKey;
   public boolean pendingRefresh;
   public boolean sortRowsEnabled;

   public final WatchlistToCcpStorageMgr.CcpListsSync watchlistListener = new WatchlistToCcpStorageMgr.CcpListsSync() {
      @Override
      public void onScannersUpdate( ScannerStorageAction changeAction, List<QuotePagePersistentItem> changed ) {
         // The superclass handling runs first; the adapter is then notified only if the flag was
         // not already raised.
         super.onScannersUpdate(changeAction, changed);
         if( subscribeNeeded.compareAndSet(false, true) ) {
            notifyPageChanged();
         }
      }

      @Override
      public void performSync( boolean serverChanged, boolean scannersChanged ) {
         getLogger().debug( String.format(".m_ccpListSync.onCcpSyncFinished: watchlistChanged=%s, scannersChanged=%s", serverChanged, scannersChanged));
         // Detached = no fragment host bound any more (BaseSubscription.getHost()).
         if( getHost() != null ) {
            // Pages are reloaded and the fragment refreshed only when storage reported a change,
            // but the subscription is refreshed on every sync while a host is bound.
            if( serverChanged || scannersChanged ) {
               reloadPagesAndNotify(false, true);
            }
            refreshSubscription();
         }
      }
   };
   public final WatchlistToCcpStorageMgr.WatchlistListener ccpStorageListener = new WatchlistToCcpStorageMgr.WatchlistListener() {
      @Override
      public void onScannersUpdate( final ScannerStorageAction action, final List scanners) {
         BaseUIUtil.runOnUiOrPlatform( new Runnable() {
            @Override
            public void run() {
               // indexOf relies on equals, so the current watchlist is found only if one of the
               // updated scanners compares equal to it. With no current watchlist, i is -1 and the
               // else branch runs.
               int i = scanners.indexOf(currentWatchlist);
               if (MessageUtils.hasExtLog()) {
                  MessageUtils.logInfo(String.format("QuotesSubscription.onScannersUpdate:%s/data=%s/page index=%s",
                        action, scanners, i));
               }
               if (i >= 0) {
                  QuotePagePersistentItem pageItem = (QuotePagePersistentItem) scanners.get(i);
                  QuotePage page = pageTracker().getCurrentPage();
                  // The current page takes the symbol ids of the matching storage item. A
                  // non-blank code replaces the page alias, and then the scanner, if any, is
                  // subscribed again.
                  page.updateSymbolIds(pageItem);
                  final String scannerJsonStr = pageItem.getCode();
                  if( CoreUtils.isNotBlank(scannerJsonStr) ) {
                     page.setAlias(scannerJsonStr);
                  }
                  if( scannerSubscription != null ) {
                     scannerSubscription.subscribe();
                  }
               } else {
                  if( subscribeNeeded.compareAndSet(false, true) ) {
                     notifyPageChanged();
                  }
               }
            }
         } );
      }

      @Override
      public void onScannersNoChange( ScannerStorageAction action) {
         if( subscribeNeeded.compareAndSet(false, true) ) {
            notifyPageChanged();
         }
      }

      @Override
      public void onScannersError( ScannerStorageAction action, String error ) {
         BaseActivity activity = (BaseActivity) activity();
         ActivityHost fragment = getHost();
         if( activity != null && fragment != null ) {
            // The snackbar needs both the activity and the fragment view, so the error is dropped
            // silently when either is gone.
            BaseUIUtil.showSnackbarText(activity, fragment.getFragment().getView(),
                    AndroidResources.getString(R.string.SCANNER_SYSTEM_ERROR), false);
         }
      }

      @Override
      public void onWatchlistUpdate( final WatchlistStorageAction action, final List watchlists) {
         MessageUtils.logInfo(String.format("QuotesSubscription.onWatchlistUpdate: action=%s, data:%s", action, watchlists));
         BaseUIUtil.runOnUiOrPlatform( new Runnable() {
            @Override
            public void run() {
               // The progress bar is hidden before the action is applied.
               hideProgressBarOnUi();
               // An initial list action marks the CCP upgrade as done before subscribing, because
               // subscribeCurrentWatchlist returns early until isCcpUpgradeDone is true.
               boolean initialAction = action.initialListAction();
               if( initialAction ) {
                  WatchlistToCcpStorageMgr.setCcpUpgradeDone(true);
               }
               applyWatchlistAction(action, watchlists);
               if( initialAction ) {
                  subscribeCurrentWatchlist();
               }
            }
         } );
      }

      @Override
      public void onWatchlistError( final WatchlistStorageAction action, String error ) {
         // The progress bar is hidden for every error, but only initial and GET_AND_SUBSCRIBE
         // actions lead to further handling.
         hideProgressBarOnUi();
         if( action != null && (action.initialListAction() || action == WatchlistStorageAction.GET_AND_SUBSCRIBE)) {
            BaseUIUtil.runOnUiOrPlatform( new Runnable() {
                                             @Override
                                             public void run() {
                                                if (action.initialListAction()) {
                                                   WatchlistToCcpStorageMgr.setCcpUpgradeDone(true);
                                                   subscribeCurrentWatchlist();
                                                } else if (action == WatchlistStorageAction.GET_AND_SUBSCRIBE) {
                                                   // Compares the filter count of the local watchlist
                                                   // with the quote count of the current page. For
                                                   // example, 5 against 4 refreshes the adapter view,
                                                   // while equal counts, or a null on either side, only
                                                   // notify a change. subscribeNeeded is set in both
                                                   // cases.
                                                   List localScanners = null;
                                                                              List serverScanners = null;
                                                                              if( currentWatchlist != null) {
                                                                                 localScanners = currentWatchlist.getFilters();
                                                                              }
                                                                              final QuotePage page = tracker.getCurrentPage();
                                                                              if( page != null ) {
                                                                                 serverScanners = page.getQuotes();
                                                                              }
                                                                              if( localScanners != null && serverScanners != null && localScanners.size() != serverScanners.size() ) {
                                                      refreshQuotesPage();
                                                   } else {
                                                      notifyPageChanged();
                                                   }
                                                   subscribeNeeded.set(true);
                                                }
                                             }
                                          } );
                                       }
                                       // The error text is logged only when non-blank, whatever
                                       // the action was.
                                       if( CoreUtils.isNotBlank(error) ) {
                                          MessageUtils.logError("QuotesSubscription.IWatchlistFromCcpListener failed"+error);
                                       }
                                    }

      @Override
      public void onLoadStarted() {
         // Both load callbacks end in the same call, so the start and the finish of a load each
         // show the progress bar.
         onLoadFinished();
      }

      @Override
      public void onLoadFinished() {
         showProgressBarOnUiThread();
      }

      @Override
      public void openWatchlistLibrary( final WatchlistToCcpStorageMgr.LibraryTab libraryTab ) {
         BaseUIUtil.runOnUiOrPlatform( new Runnable() {
            @Override
            public void run() {
               // Pages are reloaded without adding the default page, and the library opens only if
               // a view is still bound.
               reloadPages(false);
               if( quotesView != null ) {
                  quotesView.openWatchlistLibrary(libraryTab);
               }
            }
         } );
      }
   };

   /**
    * Builds the tracker before registering, so the SubscriptionManager never sees an instance
    * without a page tracker. The rows list is not created here and must be supplied through
    * setRows before it is used.
    */
   public QuotesSubscription( BaseSubscription.SubscriptionKey key, String name ) {
      super(key);
      keys = new ArrayList();

      tracker = createPageTracker(name);
      if(  isSubscribeEnabled() ) {
         SubscriptionManager.addSubscription(this);
      }
   }

   /**
    * Rows with a hidden row type are rejected. Otherwise the result is true only when the security
    * type code maps to null or an unknown type, so a row whose type is known returns false.
    * filterVisibleRows and the CN security type checks rely on this.
    */
   public static boolean isVisibleRow( QuotePersistentItem i ) {
      if( i.getRowType() != null ) {
         if( i.getRowType().isHidden() ) {
            return  false;
         }
      }
      SecType type = SecType.fromCode(i.getSecType());
      return SecType.isNullOrUnknown(type);
   }

   public static void refreshFragment( BaseQuotesFragment fragment) {
      fragment.refreshIfNeeded(false);
   }

   public boolean getPendingRefresh() {
      return pendingRefresh;
   }

   public boolean getReloadNeeded() {
      return reloadNeeded;
   }

   public void setReloadNeeded( boolean reloadNeeded ) {
      this.reloadNeeded = reloadNeeded;
   }

   public List getRows() {
      return rows;
   }

   public List getQuoteRows() {
      return rows;
   }

   /**
    * Rows the subscription holds that the page does not show yet count as pending quotes.
    */
   public boolean hasPendingQuotes() {
      // False both when the rows are null and when the list is empty.
      return rows != null && !rows.isEmpty();
   }

   public SubscriptionCallbacks getCallbacks() {
      return getExpandedRowSubscription();
   }

   /**
    * Switching between shared and standalone rows drops the row subscriptions (the server side
    * keeps them after enableKeepSubscriptions); shared rows are then subscribed again.
    */
   public void setShared( boolean shared ) {
      // Stopping first always drops the row subscriptions, so a switch to standalone leaves the
      // rows unsubscribed.
      stopState();
      if( shared ) {
         startState();
      }
   }

   /** Unsubscribes the rows before another page is selected. */
   public void resetSubscriptions() {
      stopState();
   }

   /** Empties the pages' quotes, so the next refresh rebuilds them from the store. */
   public void resetPages() {
      pageTracker().clearPages();
   }

   /** Subscribes the rebuilt rows again. */
   public void resetState() {
      // restart sets keepSubscriptions before stopping, so the rows are flagged one by one without
      // the sendNullLegs call.
      restart();
   }

   public void onPageChanged() {
      notifyPageChanged();
   }

   public void reloadPagesWithDefaultPage() {
      reloadPages(true);
   }

   @Override
   public ActivityStateHandler createStateHandler() {
      // The handler is created here, so getExpandedRowSubscription can cast getStateHandler() to
      // ExpandedRowSubscription.
      return new ExpandedRowSubscription(this);
   }

   public void reloadPages(boolean loadDefaultPage) {
      reloadPagesAndNotify(loadDefaultPage, false);
   }

   public void reloadPagesAndNotify(boolean loadDefaultPage, boolean notifyFragment ) {
      getLogger().log( String.format(".reLoadPages(addDefPageIfNeeded=%s)", loadDefaultPage));
      // After the tracker reloads, setPreloaded(true) sets reloadNeeded. The fragment is refreshed
      // on the UI thread only when asked to and when the host is a BaseQuotesFragment.
      pageTracker().reload(loadDefaultPage);
      setPreloaded(true);
      final ActivityHost host = getHost();
      if( notifyFragment && host instanceof BaseQuotesFragment ) {
         final BaseQuotesFragment fragment = (BaseQuotesFragment) host;
         BaseUIUtil.runOnUiOrPlatform(() -> refreshFragment(fragment));
      }
   }

   public void refreshSecTypesIfReady() {
      // Only CN builds track pending security types; elsewhere this returns at once.
      if( !AllowedFeatures.isCnBuild() ) {
         return;
      }
      if( secTypesPending.get() ) {
         // Once no rows with a null or unknown security type remain on the current page, the view
         // is refreshed and the pending flag is cleared. While any such row remains, nothing
         // changes.
         final List rows = filterVisibleRows(pageTracker().getCurrentPage());
         if( MessageUtils.isEmptyCollection(rows) ) {
            MessageUtils.logWithFlag("QuotesSubscription.NO SecTypes: All SecTypes arrived, reloading page", true);
            refreshQuotesPage();
            secTypesPending.set(false);
         }
      }
   }

   public QuotesRecordHandler getPageHolder() {
      return pageHolder;
   }

   public ExpandedRowSubscription getExpandedRowSubscription() {
      return (ExpandedRowSubscription) getStateHandler();
   }

   public void setPageHolder( QuotesRecordHandler ph ) {
      pageHolder = ph;
   }

   @Override
   public List getItems() {
      return rows;
   }

   public boolean isSubscribeEnabled() {
      return  true;
   }

   public boolean isFullScreen() {
      return false;
   }

   public final boolean refreshQuotesPage() {
      // Returns true only when a page holder with an adapter exists and the view was refreshed.
      // syncScannerRows falls back to setPreloaded when this returns false.
      final QuotesAdapter adapter = pageHolder != null? pageHolder.getAdapter(): null;
      if( adapter != null ) {
         adapter.refreshView();
         return true;
      }
      return false;
   }

   public final void unsubscribeKey() {
      // The stored key is passed to the dispatcher and then cleared, so a second call passes null.
      Control.getInstance().forwardToDispatcher(subscribedKey);
      subscribedKey = null;
   }

   @Override
   public WatchlistToCcpStorageMgr.WatchlistListener getStorage() {
      return ccpStorageListener;
   }

   public void removeRowFromPage( QuotePage page, QuotesTableRow row ) {
      // The quote is taken off the page before the row is dropped, and removeRow then saves the
      // pages.
      page.removeQuote(row.getQuoteInfo());
      removeRow(row);
   }

   @Override
   public void setPreloaded( boolean newState ) {
      // The preloaded state is stored in reloadNeeded, so getReloadNeeded reports what was last
      // set here or through setReloadNeeded.
      reloadNeeded = newState;
   }

   public void removeRow( QuotesTableRow row ) {
      // The row leaves the list and is flagged through unsubscribeRow. If its record was the
      // expanded key, unbindRecord drops that key, and the pages are saved afterwards. No record
      // batch is sent here.
      rows.remove(row);
      unsubscribeRow(row);
      unbindRecord(row);
      tracker.savePages();
   }

   public void subscribeRecords(List recordsToSubscribe) {
      // An empty list sends nothing, so callers can always pass the result of a pass.
      if( !recordsToSubscribe.isEmpty() ) {
         Control.getInstance().sendRecordList(recordsToSubscribe);
      }
   }

   public void unsubscribeAllRecords() {
      Control.getInstance().sendNullLegs();
   }

   public void setRows( List rows ) {
      // The new list is stored before the selection is examined. Only the first highlighted row
      // counts.
      this.rows = rows;
      //find selected row
      QuotesTableRow selected = null;
      for( Object row : rows ) {
         QuotesTableRow qtr = (QuotesTableRow) row;
         if( qtr.isHighlighted() ) {
            selected = qtr;
            break;
         }
      }
      ActivityStateHandler subs = getExpandedRowSubscription();
      Object key = subs.currentKey();
      // With no highlighted row, the current expanded key is unsubscribed. A highlighted row whose
      // descriptor differs from the key replaces it, and an equal descriptor leaves the
      // subscription as it is.
      if( selected == null ) {
         subs.unsubscribeWithFlag(key, true);
      } else {
         ContractDescriptor value = selected.getValue();
         if( !CoreUtils.objectsEqual(key, value) ) {
            subs.unsubscribeWithFlag(key, true);
            subs.setKeyData(value, selected.getDisplayInfo());
         }
      }
   }

   public void saveScannerDelayed( final ScannerContent sc ) {
      // The current page is read when the task runs, 300 ms later, not when this is called. A
      // watchlist page at that moment is logged and left alone.
      BaseTwsPlatform.postDelayed(new Runnable() {
         @Override
         public void run() {
            final QuotePage page = pageTracker().getCurrentPage();
            if(page.isWatchlist()) {
               MessageUtils.logError("QuotesSubscription.saveChangedScanner: got saveScanner for Watchlist="+ page);
               return;
            }
            page.setAlias( sc.toJson().toString() ); // alias stores scanner parameters
            // The page is marked loading after the alias changes, and only then are the pages
            // saved.
            page.markLoading();
            pageTracker().savePages();
         }
      }, 300l );
   }

   public void notifyIfSubscribeNeeded() {
      // Consumes the flag, so only the first caller after it was raised notifies the adapter.
      if( subscribeNeeded.compareAndSet(true, false) ) {
         notifyPageChanged();
      }
   }

   public final void showProgressBarOnUiThread() {
      // quotesView is checked on the UI thread when the task runs, so a view detached in between
      // is skipped.
      BaseUIUtil.runOnUiOrPlatform( new Runnable() {
         @Override
         public void run() {
            if( quotesView != null ) {
               quotesView.showProgressBar();
            }
         }
      } );
   }

   public void enableKeepSubscriptions() {
      // One-shot: stopState reads it once and then resets it to false.
      keepSubscriptions = true;
   }

   public boolean allowsInvisibleSubscribe() {
      return true;
   }

   public void addRowToPage( QuotePage page, QuotePersistentItem quoteOptionsArrayList, boolean updateState) {
      // The quote is added to the page and a new row is inserted before the last row of the list.
      QuotesPageTracker.addQuoteTo(page, quoteOptionsArrayList);

      final QuotesTableRow row = new QuotesTableRow(quoteOptionsArrayList);
      insertRow(row, updateState);
   }

   public final void subscribeCurrentWatchlist() {
      // Each guard returns silently: a key that is not the quotes key, no login, a watchlist or
      // scanner page whose cache is not loaded, or a CCP upgrade not yet done.
      if( !isSubscribeAllowed() ) {
         return;
      }
      final Control control = Control.getInstance();
      if( !control.isLoggedIn() ) {
         return;
      }

      final QuotePage page = pageTracker().getCurrentPage();
      final boolean isWatchlist = page.isWatchlist();
      if( isWatchlist && !control.getCacheManager().isWatchlistLoaded()) {
         return;
      }
      if( page.isScanner() && !control.getCacheManager().isScannerLoaded()) {
         return;
      }
      if( !WatchlistToCcpStorageMgr.isCcpUpgradeDone() ) { //  Not ready at this moment.
         MessageUtils.logInfo("IGNORED subscribeForCurrentWatchlist - ListAction is NOT finished");
         return;
      }

      final String idToSearch = page.getId();
      // A page id that is non-blank but not found in storage stops here without changing any
      // state.
      if( CoreUtils.isNotBlank(idToSearch) && MessageUtils.isEmptyCollection(WatchlistToCcpStorageMgr.findWatchlistsById(idToSearch))) {
         return;
      }

      QuotePagePersistentItem portalWatchlist = new QuotePagePersistentItem(page);
      final String portalWatchlistId = portalWatchlist.getId();
      if( CoreUtils.isNotBlank(portalWatchlistId) ) {
         // The same id as the active watchlist means the subscription already exists, so nothing
         // is resent.
         if (currentWatchlist != null && CoreUtils.stringsEqual(portalWatchlistId, currentWatchlist.getId())) {
            return;
         }
         // The old key is released before the new watchlist is stored. The new key is then fetched
         // on a worker thread, so subscribedKey stays null until updateCurrentKey finishes.
         unsubscribeKey();
         currentWatchlist = portalWatchlist;
         subscribeNeeded.set(false);
         WorkerThreadManager.getWorker().post(() -> updateCurrentKey());
         notifyPageChanged();
      } else {
         // A page without an id leaves the subscription pending. Only watchlist pages notify the
         // adapter, and an invalid item is only logged.
         subscribeNeeded.set(true);
         if( isWatchlist ) {
            notifyPageChanged();
         }
         if( !portalWatchlist.isValid() ) {
            MessageUtils.logError("QuotesSubscription.subscribeForCurrentWatchlist: failed to subscribe for CCP Watchlist since ID is missing ");
         }
      }
   }

   public void insertRow( QuotesTableRow row ) {
      insertRow(row, false);
   }

   public void insertRow( QuotesTableRow row, boolean updateState ) {
      // insert before the last row
      int position = getItems().size();
      if( position > 0 ) {
         position--;
      } else {
         position = 0;
      }
      insertRowAt(row, updateState, position);
   }

   public void refreshSubscription() {
      final QuotePage page = pageTracker().getCurrentPage();
      if( AllowedFeatures.isCnBuild() ) {
         // The set is non-empty when the page has rows whose security type is still null or
         // unknown. refreshSecTypesIfReady later clears the flag once they are gone.
         List items = filterVisibleRows(page);
         secTypesPending.set(!MessageUtils.isEmptyCollection(items));
         if( secTypesPending.get() ) {
            MessageUtils.logWithFlag("QuotesSubscription.NO SecTypes: detected rows with NO SecTypes", true);
         }

      }

      final List rows = getItems();
      if( rows != null ) {
         Integer.toString(rows.size());
      }
      // The row batch is sent before the subscription registers and before the state starts.
      subscribeRows();
      if( isSubscribeEnabled() ) {
         SubscriptionManager.addSubscription(this);
      }
      // The superclass version is called on purpose. This class's startState would start the
      // storage loads again and, when none is active, call refreshSubscription again.
      super.startState();

      if( isSubscribeAllowed() ) {
         subscribeCurrentWatchlist();
      }
      if( page.isScanner() ) {
         // A scanner model bound to the current page id is subscribed again. Otherwise a new model
         // replaces it, the pending flag is cleared and the adapter is notified. Non-scanner pages
         // pause any existing model.
         if( (scannerSubscription != null) && CoreUtils.stringsEqual(scannerSubscription.getPageId(), page.getId()) ) {
            scannerSubscription.subscribe();
         } else {
            scannerSubscription = new QuotesScannerModel(this);
            subscribeNeeded.set(false);
            notifyPageChanged();
         }
      } else {
        pauseScanner();
      }

      MessageUtils.logWithFlag("QuotesSubscription  subscribed quotes", true);
      List itemsAfter = getItems();
      if( itemsAfter != null ) {
         String itemCount = Integer.toString(itemsAfter.size());
      }
   }

   public void subscribeRows() {
      // The previous sets are copied and then cleared. Every row handled in the loop is taken out
      // of the copies, so whatever is left there afterwards belongs to rows that are gone.
      List  recordsToSubscribe = new ArrayList();
      List  lastVisibleRows = new ArrayList(subscribedVisibleRows);
      List  lastInisibleRows = new ArrayList(subscribedInvisibleRows);
      subscribedVisibleRows.clear();
      subscribedInvisibleRows.clear();
      List  newVisibleRows = new ArrayList();
      List  newInvisibleRows = new ArrayList();
      List  allRows = rows == null ? new ArrayList() : new ArrayList(rows);
      int j = allRows.size();
      final  boolean isLogging = MessageUtils.hasExtLog() && SimulationState.isSimulationActive();
      if( isLogging ) {
         MessageUtils.logInfo("subscribeRows() ----- allRows.num=" + j + "; subscribedVisibleRows.num=" + lastVisibleRows.size() + "; subscribedInvisibleRows.num=" + lastInisibleRows.size());
      }
      for( int k = 0; k < j; k++ ) {
         final QuotesTableRow row = (QuotesTableRow) allRows.get(k);
         // Rows without quote info, or with a null visibility, are skipped before the remove
         // calls. They stay in the copies and are unsubscribed as leftovers.
         if( row == null || row.getQuoteInfo() == null ) {
            continue;
         }
         final Boolean visible = row.getVisible();
         if( visible == null ) {
            continue;
         }
         boolean inVis = lastVisibleRows.remove(row);
         boolean inInvis = lastInisibleRows.remove(row);
         // Example: A was visible before and is still visible, so nothing is sent for it. C was
         // invisible and is now visible, so its record is added, and its child flag is set with
         // its derived record added too. D is new and invisible, so only its derived record is
         // added.
         if( visible ) {
            if( !inVis ) {
               // The record is updated before it is read, so the batch carries the record that
               // updateRecord set up.
               row.updateRecord(pageHolder, true);
               final Record record = row.getRecord();
               recordsToSubscribe.add(record);
               newVisibleRows.add(row);
               if( inInvis ) {
                  row.setChildRecordFlag(pageHolder.getRecordHandler(), true);
                  final Record deep = record.getDerivedRecord();
                  recordsToSubscribe.add(deep);
               }
            }
            subscribedVisibleRows.add(row);
         } else {
            // A row already in the invisible set adds nothing. A row that was visible has its main
            // record flagged and added to the same batch, and is reset when sResetRecordFlags is
            // set.
            if( !inInvis ) {
               final Record record = row.getRecord();
               if (allowsInvisibleSubscribe()) {
                  // The child record needs pageHolder to be set; it is called for each invisible
                  // row the set does not contain yet when allowsInvisibleSubscribe is true.
                  row.updateChildRecord(pageHolder.getRecordHandler(), true);
                  final Record deep = record.getDerivedRecord();
                  recordsToSubscribe.add(deep);
                  newInvisibleRows.add(row);
               }
               if( inVis ) {
                  row.setRecordFlagDirect(pageHolder, true);
                  recordsToSubscribe.add(record);
                  if( sResetRecordFlags ) {
                     record.reset(false);
                  }
               }
            }
            subscribedInvisibleRows.add(row);
         }
      }
      if( isLogging ) {
         int size = lastVisibleRows.size();
         int size2 = lastInisibleRows.size();
         MessageUtils.logInfo(" subscribedVisibleRows.num=" + size + "; subscribedInvisibleRows.num=" + size2);
         if( size > 0 ) {
            MessageUtils.logInfo("  subscribedVisibleRows=" + lastVisibleRows);
         }
         if( size2 > 0 ) {
            MessageUtils.logInfo("  subscribedInvisibleRows=" + lastInisibleRows);
         }
      }
      // Leftover rows from both previous sets are unsubscribed here. Their records, where not
      // null, join the same batch, so one list carries all additions and removals. They go back
      // into the sets cleared above first, as unsubscribeRow flags only the rows it finds there.
      subscribedVisibleRows.addAll(lastVisibleRows);
      subscribedInvisibleRows.addAll(lastInisibleRows);
      collectRecords(recordsToSubscribe, lastVisibleRows);
      collectRecords(recordsToSubscribe, lastInisibleRows);
      int visSize = newVisibleRows.size();
      int invisSize = newInvisibleRows.size();
      int subSize = recordsToSubscribe.size();
      if( isLogging ) {
         MessageUtils.logInfo("  newVisibleRows.num=" + visSize +
                 "; newInvisibleRows.num=" + invisSize + "; recordsToSubscribe.num=" + subSize);
         if( visSize > 0 ) {
            MessageUtils.logInfo("  newVisibleRows=" + newVisibleRows);
         }
         if( invisSize > 0 ) {
            MessageUtils.logInfo("  newInvisibleRows=" + newInvisibleRows);
         }
         if( subSize > 0 ) {
            MessageUtils.logInfo("   records[num=" + subSize + "]=" + recordsToSubscribe);
         }
      }
      // One call carries the new records, the flagged ones and the leftover ones. Nothing is sent
      // when the list is empty.
      subscribeRecords(recordsToSubscribe);
   }

   @Override
   public void onAttach( Activity a ) {
      // A cast is needed because attachActivity takes a BaseActivity. It also pauses the scanner.
      attachActivity((BaseActivity) a);
   }

   public void insertRowAt( QuotesTableRow row, boolean updateState, int position ) {
      // An index outside 0 to size appends the row at the end and logs the error instead of
      // throwing.
      if( position > rows.size() || position < 0 ) {
         rows.add(row);
         MessageUtils.logError( String.format("QuotesSubscription: error during added row's index=%s calculation, list size=%s", position, rows.size()));
      } else {
         rows.add(position, row);
      }
      // The listener is attached every time, but the record state is updated only while this
      // subscription is active. The pages are saved in both cases.
      row.setListener(fragmentHolder);
      if (isActive()) {
         row.updateRecordState(pageHolder, updateState);
      }
      tracker.savePages();
   }

   public void syncScannerRows( final List newRows ) {
      final QuotePage page = pageTracker().getCurrentPage();
      // Runs on the caller's thread before the worker task. It records whether this call is the
      // one that raised the pending flag.
      final boolean firstRequest = subscribeNeeded.compareAndSet(false, true);
      if( page.isScanner() ) {
         WorkerThreadManager.getWorker().post( new Runnable() {
            @Override
            public void run() {
               // Example: the page holds X and Y and the scanner sends Y and Z. X is taken off
               // because its descriptor is not among the new rows, and Z is added because no quote
               // for it exists yet.
               final DirtyTrackingList current = page.getQuotes();
               final List toRemove = BaseUIUtil.filterTableList(current, new ItemFilter() {
                  @Override
                  public boolean accept( Object o ) {
                     return !newRows.contains(((QuotePersistentItem) o).getDescriptor());
                  }
               } );
               final List toAdd = BaseUIUtil.filterTableList(newRows, new ItemFilter() {
                  @Override
                  public boolean accept( Object o ) {
                     return !current.contains(new QuotePersistentItem((ContractDescriptor) o));
                  }
               } );
               MessageUtils.logWithFlag(String.format("QuotesSubscription.syncScannerRows: toRemove=%s, toAdd=%s, income=%s",
                       toRemove.size(), toAdd.size(), newRows ), true);

               if( !MessageUtils.isEmptyCollection(toAdd) || !MessageUtils.isEmptyCollection(toRemove)) {
                  BaseUIUtil.runOnUiOrPlatform(new Runnable() {
                     @Override
                     public void run() {
                        // Changes to the page are applied on the UI thread. After saving,
                        // clearQuotes runs, and then the view is refreshed, or the page is marked
                        // preloaded when no adapter exists.
                        if( !MessageUtils.isEmptyCollection(toRemove) ) {
                           page.getQuotes().removeAll(toRemove);
                        }
                        for (ContractDescriptor d : (List<ContractDescriptor>) toAdd) {
                           QuotePersistentItem quote = new QuotePersistentItem(d);
                           QuotesPageTracker.addQuoteTo(page, quote);
                        }
                        tracker.savePages();
                        page.clearQuotes();
                        if( pageHolder != null ) {
                           pageHolder.getAdapter();
                        }
                        if( !refreshQuotesPage() ) {
                           setPreloaded(true);
                        }
                     }
                  });
               } else if( firstRequest ) {
                  BaseUIUtil.runOnUiOrPlatform(new Runnable() {
                     @Override
                     public void run() {
                        refreshQuotesPage();
                     }
                  });
               }
            }
         } );
      } else {
         MessageUtils.logInfo( String.format("QuotesSubscription.syncScannerRows: ignored sine page type=%s", page.getPageType()));
      }
   }

   @Override
   public void onHostAttached(ActivityHost fragment) {
      super.onHostAttached(fragment);
      pauseScanner();
   }

   public final void unbindRecord( QuotesTableRow row ) {
      // A row without an order ticket is left alone. Otherwise the expanded key is unsubscribed
      // only when it equals the descriptor of the row's ticket.
      final OrderTicket trade = row.record();
      if( trade != null ) {
         final Object tableKey = getStateHandler().currentKey();
         final Object recKey = trade.getDescriptorInfo();
         if( CoreUtils.objectsEqual(recKey, tableKey) ) {
            getStateHandler().unsubscribeWithFlag(recKey, true);
         }
      }
   }

   public QuotesDataListener getFragmentHolder() {
      return fragmentHolder;
   }

   public void attachActivity( BaseActivity activity ) {
      // Attaching the activity also stops any running scanner model.
      super.onAttach( activity );
      pauseScanner();
   }

   public void setFragmentHolder( QuotesDataListener dc ) {
      fragmentHolder = dc;
   }

   public final void releaseScanner() {
      if( scannerSubscription != null ) {
         // Only the model's scanner JSON is cleared; the model object itself is kept.
         scannerSubscription.clearScannerJson();
      }
   }

   public void removeRecords( List removeItems ) {
      // Each row is flagged, removed and unbound. The records taken from getRecord, not the values
      // unsubscribeRow returns, are sent in one list, and an empty input sends nothing.
      if( !removeItems.isEmpty() ) {
         List rr = new ArrayList();
         for( int i=0, length=removeItems.size(); i<length; i++ ) {
            final QuotesTableRow row = (QuotesTableRow) removeItems.get(i);
            unsubscribeRow(row);
            rows.remove(row);
            unbindRecord(row);
            rr.add( row.getRecord() );
         }
         Control.getInstance().sendRecordList(rr);
      }
   }

   public void addKey( String key ) {
      // A key already in the list is ignored, so repeated calls keep a single copy.
      if ( !keys.contains(key)) {
         keys.add(key);
      }
   }

   public final Record unsubscribeRow( QuotesTableRow row ){
      Record record = null;
      // A visible row yields its main record. An invisible row yields its derived record, which
      // needs pageHolder. A row in neither set yields null, and a row in both sets yields the
      // derived record because it is assigned last.
      if( subscribedVisibleRows.remove(row) ) {
         row.setRecordFlagDirect(pageHolder, true);
         record = row.getRecord();
      }
      if( subscribedInvisibleRows.remove(row) ) {
         row.setChildRecordFlag(pageHolder.getRecordHandler(), true);
         if( row.getRecord() != null ) {
            record = row.getRecord().getDerivedRecord();
         }
      }
      return record;
   }

   public List getKeys() {
      return keys;
   }

   public final void collectRecords( List records, List rows ) {
      // Rows that were in neither subscribed set produce null, which is skipped, so only flagged
      // records reach the batch.
      for( int i=0, s = rows.size(); i < s; i++ ) {
         Record r = unsubscribeRow((QuotesTableRow) rows.get(i));
         if( r != null ) {
            records.add(r);
         }
      }
   }

   @Override
   public String loggerName() {
      return "QuotesSubscription";
   }

   public QuotesPageTracker createPageTracker( String tabId ) {
      return new QuotesPageTracker(tabId);
   }

   @Override
   public QuotesPageTracker pageTracker() {
      return tracker;
   }

   public final void pauseScanner() {
      if( scannerSubscription != null ) {
         // Stops the model without clearing it, so refreshSubscription can resume it for the same
         // page.
         scannerSubscription.stop();
      }
   }

   public void clearKeepSubscriptions() {
      keepSubscriptions = false;
   }

   public final List filterVisibleRows( QuotePage page ) {
      List quotes = page.getQuotes();
      // The result holds the page quotes that isVisibleRow accepts, i.e. those with a null or
      // unknown security type.
      List visibles = BaseUIUtil.filterTableList(quotes, o -> isVisibleRow((QuotePersistentItem) o));
      return visibles;
   }

   public boolean isSubscribeNeeded() {
      final Control control = Control.getInstance();
      // True while the watchlist cache is not loaded, whatever the flag says.
      return !control.getCacheManager().isWatchlistLoaded() || subscribeNeeded.get();
   }

   public final void hideProgressBarOnUi() {
      BaseUIUtil.runOnUiOrPlatform( new Runnable() {
         @Override
         public void run() {
            if( quotesView != null ) {
               quotesView.hideProgressBar();
            }
         }
      } );
   }

   public boolean getLoading() {
      return loading;
   }

   @Override
   public boolean isLoaded() {
      // Loaded is defined as the inverse of the loading flag.
      return !loading;
   }

   public final boolean isSubscribeAllowed() {
      // Only the subscription whose key matches the manager's quotes key may subscribe watchlists.
      // The two import checks below are also gated by this.
      return CoreUtils.objectsEqual(SubscriptionManager.quotesKey(), getSubscriptionKey() );
   }

   public boolean regionDefaultWatchlistsImported() {
      return isSubscribeAllowed() && WatchlistToCcpStorageMgr.isRegionDefaultWatchlistsImported();
   }

   public boolean hasReservedIds() {
      return isSubscribeAllowed() && WatchlistToCcpStorageMgr.isReservedIdWatchlistsImported();
   }

   public final void updateCurrentKey() {
      // Runs on a worker thread. Without a current watchlist the key stays unchanged.
      if( currentWatchlist != null ) {
         subscribedKey = WatchlistToCcpStorageMgr.getAndSubscribeForWatchlist( currentWatchlist, ccpStorageListener);
      }
   }

   public boolean canSubscribeNow() {
      final Control control = Control.getInstance();
      // True whenever the watchlist cache is not loaded yet, or the CCP upgrade is done.
      return !control.getCacheManager().isWatchlistLoaded() || WatchlistToCcpStorageMgr.isCcpUpgradeDone();
   }

   public void restart() {
      // Setting keepSubscriptions first makes stopState skip sendNullLegs. The scanner is paused
      // between stopping and starting the state.
      keepSubscriptions = true;
      stopState();
      pauseScanner();
      startState();
   }

   public void setLoading( boolean loading ) {
      this.loading = loading;
   }

   public void setSortRowsEnabled( boolean sortRowsEnabled ) {
      this.sortRowsEnabled = sortRowsEnabled;
   }

   public boolean getSortRowsEnabled() {
      return sortRowsEnabled;
   }

   @Override
   public void attachHost(ActivityHost host) {
      // The current watchlist is saved to CCP and cleared, and its key is released. The fragment
      // and adapter are then unbound and the scanner JSON released, all before the superclass
      // runs. fragmentHolder and pageHolder must be set.
      if( currentWatchlist != null ) {
         WatchlistToCcpStorageMgr.saveWatchlistToCcp( currentWatchlist);
         currentWatchlist = null;
      }
      unsubscribeKey();
      fragmentHolder.setFragment(null);
      pageHolder.loadRows();
      pageHolder.setAdapter(null);
      quotesView = null;
      releaseScanner();
      super.attachHost( host );
   }

   public final void notifyPageChanged() {
      QuotesAdapter adapter = pageHolder != null ? pageHolder.getAdapter() : null;
      if( adapter != null ) {
         adapter.notifyChange();
      }
   }

   public void onImportDecision( final boolean reloadCloudLists ) {
      WorkerThreadManager.getWorker().post( new Runnable() {
         @Override
         public void run() {
            // Runs on a worker thread. Both outcomes post subscribeCurrentWatchlist back to the UI
            // thread, so the current watchlist is subscribed whether the import was applied or
            // skipped.
            WatchlistToCcpStorageMgr.finishS3WatchlistsImport( reloadCloudLists, ccpStorageListener, new WatchlistToCcpStorageMgr.ImportCallback() {
               @Override
               public void onSkip() {
                  BaseUIUtil.runOnUiOrPlatform( new Runnable() {
                     @Override
                     public void run() {
                        subscribeCurrentWatchlist();
                     }
                  } );
               }

               @Override
               public void onApplied() {
                  BaseUIUtil.runOnUiOrPlatform(new Runnable() {
                     @Override
                     public void run() {
                        subscribeCurrentWatchlist();
                     }
                  });
               }
            });
         }
      });
   }

   @Override
   public void detachHost( ActivityHost fragment ) {
      // The host must be a BaseQuotesFragment, or the cast throws. It becomes the view and the
      // fragment holder's fragment, and it supplies the adapter only when none is set yet.
      final BaseQuotesFragment f = (BaseQuotesFragment) fragment;
      quotesView = f;
      fragmentHolder.setFragment(f);
      if( pageHolder != null && pageHolder.getAdapter() == null ) {
         pageHolder.setAdapter(f.getCurrentAdapter());
      }
      // The watchlist subscription starts before the superclass handling runs.
      subscribeCurrentWatchlist();
      super.detachHost(f);
   }

   public final void applyWatchlistAction( WatchlistStorageAction action, List watchlists ) {
      // Pages are marked for reload only when an initial action or a hash-saving action with
      // non-empty data reports that the pages changed.
      if( action.initialListAction() || (action.saveHashValue() && !MessageUtils.isEmptyCollection(watchlists)) ) {
         final boolean pageLoaded = pageTracker().pagesChanged();
         if( pageLoaded ) {
            setPreloaded(true);
         }
      }
      if( action.equals( WatchlistStorageAction.GET_AND_SUBSCRIBE ) ) {
         subscribeNeeded.set(true);
         notifyPageChanged();
      }
      // The field is read once, so the refresh uses the view that was bound at this moment.
      final QuotesView frag = quotesView;
      if( frag != null ) {
         frag.refreshIfNeeded(true);
      }
   }

   public void openRecordDialog( FragmentActivity activity, Record record,  Runnable onSuccessOpen ) {
      ContractDetailsOpener opener = new ContractDetailsOpener();
      // Conid and exchange come from the record, and onSuccessOpen is handed to the opener.
      opener.openContractWithCallback(new ActivityStateHost.ProgressRunState(), activity, record.getConId(), record.getExchange(), onSuccessOpen);
   }

   @Override
   public void startState() {
      // Both loads are started before the results are checked, so neither request is skipped.
      boolean watchlistLoadActive = WatchlistToCcpStorageMgr.getWatchlistFromFenleMex(WatchlistToCcpStorageMgr.createSyncListener(watchlistListener));
      boolean scannersLoadActive = WatchlistToCcpStorageMgr.updateScannersInFenleMex( watchlistListener);
      // With no load in progress, the sync is marked async and the subscription is refreshed at
      // once. Otherwise a check is scheduled, and performSync above is the path that calls
      // refreshSubscription.
      if( !watchlistLoadActive && !scannersLoadActive ) {
         watchlistListener.markSyncingAsync();
         refreshSubscription();
      } else {
         watchlistListener.scheduleCheck();
      }
   }

   @Override
   public void stopState() {
      if( MessageUtils.hasExtLog() ) {
         MessageUtils.logInfo("QuotesSubscription.unsubscribe() subscribedVisible " + subscribedVisibleRows.size() +
                 "; subscribedInvisible " + subscribedInvisibleRows.size());
      }
      // Each row is flagged through unsubscribeRow. sendNullLegs is skipped when keepSubscriptions
      // is set or the rows are empty. rows must not be null here.
      super.stopState();
      for( Object item : rows ) {
         unsubscribeRow((QuotesTableRow) item);
      }
      if( !keepSubscriptions && !rows.isEmpty() ) {
         unsubscribeAllRecords();
      }
      // Resetting keepSubscriptions makes it apply to one stop only. The listener's async state,
      // the current watchlist and the keys are cleared, so a later startState begins fresh.
      keepSubscriptions = false;
      watchlistListener.resetAsync();
      currentWatchlist = null;
      keys.clear();
      MessageUtils.logWithFlag("QuotesSubscription unsubscribed quotes", true);
   }

   public void setPendingRefresh( boolean pendingRefresh ) {
      this.pendingRefresh = pendingRefresh;
   }
}
