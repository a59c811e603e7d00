/*
 * Finishes a watchlist import once it is applied. It flags each local watchlist's filters dirty
 * and asks storage to persist the pages. An ImportFinishRunnable is passed as the completion, so
 * the listener learns of the INIT_SETUP update afterwards.
 */
package app.shared.fenlemex;

import java.util.List;

import app.shared.persistent.UserPersistentStorage;
import app.shared.persistent.QuotePagePersistentItem;

class ImportFinishCallback implements WatchlistToCcpStorageMgr.ImportCallback {
  final List localWatchlists;
  final UserPersistentStorage storage;
  private final boolean importing;
  final WatchlistToCcpStorageMgr.WatchlistListener listener;
  private final WatchlistToCcpStorageMgr.ImportCallback callback;

  ImportFinishCallback(List localWatchlists, UserPersistentStorage storage,
      boolean importing, WatchlistToCcpStorageMgr.WatchlistListener listener,
      WatchlistToCcpStorageMgr.ImportCallback callback) {
    this.localWatchlists = localWatchlists;
    this.storage = storage;
    this.importing = importing;
    this.listener = listener;
    this.callback = callback;
  }

  @Override
  public void onSkip() {
    // nothing to finish
  }

  @Override
  public void onApplied() {
    // Each element is cast to QuotePagePersistentItem, so a list holding any other type throws
    // ClassCastException here.
    for (Object abstractQuotePage : localWatchlists) {
      QuotePagePersistentItem wlItem = (QuotePagePersistentItem) abstractQuotePage;
      wlItem.getFilters().setDirty(true);
    }

    WatchlistToCcpStorageMgr.getLogger().log(".finishS3WatchlistsImport: to save: localWlList=" + localWatchlists);

    storage.persistQuotePages(localWatchlists, importing, new ImportFinishRunnable(this));

    // The wrapped callback hears onSkip as soon as the persist request has been issued, not when
    // saving ends.
    callback.onSkip();
  }
}
