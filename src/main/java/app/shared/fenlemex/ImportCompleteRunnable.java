/*
 * When run, clears the shown-impact-watchlist notification flag, marks the storage initialized,
 * and then tells the callback the import was applied, in that order.
 */
package app.shared.fenlemex;

import app.shared.persistent.UserPersistentStorage;

class ImportCompleteRunnable implements Runnable {

  private final UserPersistentStorage storage;
  private final WatchlistToCcpStorageMgr.ImportCallback callback;

  public ImportCompleteRunnable(UserPersistentStorage storage,
      WatchlistToCcpStorageMgr.ImportCallback callback) {
    this.storage = storage;
    this.callback = callback;
  }

  @Override
  public void run() {
    storage.setShownImpactWatchlistNotification(false);
    storage.markInitialized();
    callback.onApplied();
  }

}
