/*
 * Specializes the watchlist library web-app subscription for scanners. It starts the handshake in
 * SCANNERS mode for the current library tab and opens requested items only while the cache manager
 * is enabled. It keeps an active flag that resetState clears, and it creates ShowQuotesAction
 * states that open quotes for a scan result rule. Finishing the web app depends on whether the
 * hosting scanner fragment is the navigation root.
 */
package sab.gt.activity.fenlemex;

import control.Control;
import rules.Rule;
import app.activity.base.ActivityHost;
import app.activity.base.BaseActivity;
import app.shared.activity.base.ActivityStateHost;
import app.shared.activity.base.BaseSubscription;
import webdriver.HandshakePayload;

public class ScannersLibraryWebAppSubscription extends WatchlistLibraryWebAppSubscription {
    public boolean active;

    public ScannersLibraryWebAppSubscription( BaseSubscription.SubscriptionKey key)
    {
        super( key);
    }

    @Override
    public void processItemRequest(String secType, String expiry, boolean callType, String strike)
    {
        // When the cache manager is disabled the request is dropped; the expiry argument is not
        // passed on to openItem.
        if( Control.getInstance().getCacheManager().isEnabled())
            openItem( secType, callType, strike);
    }

    public void setActive( boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public HandshakePayload createHandshakePayload() {
        return new WatchlistWebAppParams( libraryTab, WatchlistLibraryWebAppSubscription.WebAppMode.SCANNERS);
    }

    @Override
    public void finishWebApp( BaseActivity activity) {
        ActivityHost host = getHost();
        // Only a ScannersLibraryWebAppFragment host is handled: a non-root fragment finishes
        // through the base class, and a root fragment gets onFinishWebApp instead. Any other host
        // does nothing.
        if( host instanceof ScannersLibraryWebAppFragment) {
            ScannersLibraryWebAppFragment fragment = (ScannersLibraryWebAppFragment) host;
            if( !fragment.isNavigationRoot())
                super.finishWebApp( activity);
            else
                fragment.onFinishWebApp();
        }
    }

    @Override
    public void resetState() {
        // Marks the data as needing a refresh and clears the active flag before the base reset
        // runs.
        needsRefresh = true;
        active = false;
        super.resetState();
    }

    @Override
    public String loggerName() {
        return "ScannersLibraryWebAppSubscription";
    }

    public ActivityStateHost.ActivityActionState createScanResultAction(Rule rule) {
        return new ShowQuotesAction(this, rule);
    }
}
