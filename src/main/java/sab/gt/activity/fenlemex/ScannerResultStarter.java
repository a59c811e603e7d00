/*
 * Deferred action that, once an activity is available, opens the scanner quotes screen for a
 * scanner result. It launches only when the subscription's screen open mode is FROM_CONFIGURATION,
 * and it shows an error when no start intent can be built. It calls clearCurrentState on every
 * path, whether or not anything was launched.
 */
package sab.gt.activity.fenlemex;

import android.app.Activity;
import android.content.Intent;

import app.compat.AndroidResources;
import rules.ScannerResultData;
import app.activity.base.BaseActivity;
import app.activity.quotes.QuotesFromScannerActivity;
import sab.gt.app.R;
import app.shared.activity.base.ActivityStateHost;
import app.shared.util.RequestCodes;

public class ScannerResultStarter extends ActivityStateHost.ActivityActionState{
  
  public final WatchlistLibraryWebAppSubscription m_subscription;
  public final ScannerResultData m_scannerResult;

  public ScannerResultStarter(WatchlistLibraryWebAppSubscription subscription, ScannerResultData scannerResult) {
    // Qualified super call: the subscription becomes the enclosing instance of this inner
    // action-state class.
    subscription.super();
    m_subscription = subscription;
    m_scannerResult = scannerResult;
  }
  
  @Override
  public void onActivity(Activity activity) {
    launchScannerQuotes((BaseActivity) activity);
  }
  
  public void launchScannerQuotes(final BaseActivity ba) {
    if (WatchlistLibraryWebAppSubscription.getScreenOpenMode(m_subscription) == WatchlistLibraryWebAppSubscription.ScreenOpenMode.FROM_CONFIGURATION) {
      Intent intent = QuotesFromScannerActivity.createStartIntent(ba, m_scannerResult, true);
      // A null intent is treated as an empty scanner result, so the error is shown and no activity
      // is started.
      if (intent != null) {
        ba.startActivityForResult(intent, RequestCodes.SCANNER_RESULT);  
      } else {
        m_subscription.showError(AndroidResources.getString(R.string.SCANNER_RESULT_IS_EMPTY), false);
      }
    }
    clearCurrentState();
  }
  
}
