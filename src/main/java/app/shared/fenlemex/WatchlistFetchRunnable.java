/*
 * Parses WATCHLIST pages from the reply context and passes them to processWatchlistResponse. The
 * request's action, the listener and the initial-setup flag go along with them. It runs on the
 * worker thread to which WatchlistReceiveCallback posts it.
 */
package app.shared.fenlemex;

import sab.gt.shared.activity.quotes.QuotePageType;

import fix.message.ActionContext;

class WatchlistFetchRunnable implements Runnable {
  private final WatchlistReceiveCallback outer;
  private final ActionContext context;
  private final boolean wasInitialSetup;

  WatchlistFetchRunnable(WatchlistReceiveCallback outer, ActionContext context,
      boolean wasInitialSetup) {
    this.outer = outer;
    this.context = context;
    this.wasInitialSetup = wasInitialSetup;
  }

  @Override
  public void run() {
    try {
      WatchlistToCcpStorageMgr.processWatchlistResponse(outer.message.getAction(),
          WatchlistToCcpStorageMgr.parseWatchlists(QuotePageType.WATCHLIST, context), outer.listener,
          wasInitialSetup);
    } catch (Exception e) {
      // Any exception from parsing or processing is logged. When a listener exists, it is also
      // told of the failure with the request's action and the exception message.
      WatchlistToCcpStorageMgr.getLogger().err(".getWatchlistFromFenleMex", e);
      WatchlistToCcpStorageMgr.WatchlistListener listener = outer.listener;
      if (listener != null) {
        listener.onWatchlistError(outer.message.getAction(), e.getMessage());
      }
    }
  }
}
