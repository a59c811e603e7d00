/*
 * Receives the storage reply for a watchlist request. On success it moves parsing to a worker
 * thread through WatchlistFetchRunnable. On error it logs the reason and notifies the listener,
 * which may be null.
 */
package app.shared.fenlemex;

import fenlemex.ScannerCallbackAdapter;
import fenlemex.WatchlistStorageMessage;

import org.json.JSONObject;

import fix.message.ActionContext;

import shared.app.WorkerThreadManager;

class WatchlistReceiveCallback implements ScannerCallbackAdapter.ScannerCallback {

  final WatchlistToCcpStorageMgr.WatchlistListener listener;

  final WatchlistStorageMessage message;

  WatchlistReceiveCallback(WatchlistStorageMessage message,
      WatchlistToCcpStorageMgr.WatchlistListener callback) {
    this.message = message;
    this.listener = callback;
  }

  @Override
  public void onSuccess(JSONObject json, ActionContext messageProxy) {
    // Reads and clears the shared initial-setup flag in one call, so the first reply after the
    // flag was set sees true and later replies see false until it is set again.
    boolean wasInitialSetup = WatchlistToCcpStorageMgr.getInitialSetupFlag().getAndSet(false);
    WatchlistToCcpStorageMgr.getLogger().log(
        ".getWatchlistFromFenleMex onReceiveData wasInitialSetup=" + wasInitialSetup + "; messageProxy="
            + messageProxy);

    WorkerThreadManager.getWorker().post(new WatchlistFetchRunnable(this, messageProxy, wasInitialSetup));
  }

  @Override
  public void onError(String reason) {
    WatchlistToCcpStorageMgr.getLogger().err(".getWatchlistFromFenleMex failed:" + reason);
    if (listener != null) {
      listener.onWatchlistError(message.getAction(), reason);
    }
  }

}
