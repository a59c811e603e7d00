/*
 * Search subscription for scanner results that can add a scanner to the monitor; the outcome comes
 * back through a ScannerAddCallback bound to this subscription.
 */
package app.activity.quotes;

import app.shared.activity.base.BaseSubscription;
import app.shared.fenlemex.WatchlistToCcpStorageMgr;

public class ScannerQuotesSubscription extends QuotesSearchSubscription {
    public ScannerQuotesSubscription(BaseSubscription.SubscriptionKey subscriptionKey, String layoutName) {
        super(subscriptionKey, layoutName);
    }


    public void addToMonitor(String scannerId, String scanName, boolean isReadOnly, boolean collapseOnDone) {
        WatchlistToCcpStorageMgr.checkAndAddWatchlist(scannerId, scanName, isReadOnly, new ScannerAddCallback(this, collapseOnDone));
    }
}
