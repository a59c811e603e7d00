/*
 * Receives the outcome of the info request made by ScannerRunner. A list result is wrapped in a
 * BaseTableModelAdapter built from the runner's scanner id, the server name and the importing
 * flag, then passed to onSuccess. Failure reasons are joined into one log line, and the callback
 * gets a localized failure message.
 */
package app.shared.fenlemex;

import app.rules.ListListener;

import java.util.List;

import app.compat.AndroidResources;

import res.StringIds2;

import rules.BaseTableModelAdapter;

class ScannerRunCallback implements ListListener {
  private final ScannerRunner outer;
  private final String serverName;

  ScannerRunCallback(ScannerRunner scannerRunner, String serverName) {
    outer = scannerRunner;
    this.serverName = serverName;
  }

  @Override
  public void onStrings(String[] reasons) {
    StringBuilder s = new StringBuilder("Scanner request fail. Reasons: ");
    for (String reason: reasons) {
      s.append(reason).append(" ");
    }
    WatchlistToCcpStorageMgr.getLogger().err(".runScanner" + s);

    outer.callback.onFailure(AndroidResources.getString(StringIds2.scannerRequestFailed));
  }

  @Override
  public void onList(List list) {
    BaseTableModelAdapter modelAdapter = new BaseTableModelAdapter(outer.scannerId,
        serverName, outer.importing, list);
    outer.callback.onSuccess(modelAdapter);
  }
}
