/*
 * Completion step for a persisted import: marks storage initialized, then sends the listener an
 * INIT_SETUP update carrying the same local watchlist list.
 */
package app.shared.fenlemex;

import fenlemex.WatchlistStorageMessage;

class ImportFinishRunnable implements Runnable {
  private final ImportFinishCallback outer;

  public ImportFinishRunnable(ImportFinishCallback outer) {
    this.outer = outer;
  }

  @Override
  public void run() {
    outer.storage.markInitialized();
    outer.listener.onWatchlistUpdate(WatchlistStorageMessage.WatchlistStorageAction.INIT_SETUP,
        outer.localWatchlists);
  }
}
