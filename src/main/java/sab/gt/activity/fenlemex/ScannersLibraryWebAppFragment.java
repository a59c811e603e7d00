/*
 * Scanner variant of the web-driven library screen: it supplies a scanner subscription and the
 * scanners title, and sets the subscription's active flag from the results of the scanner quotes
 * and contract search screens. On resume, an active subscription is first marked not ready, then
 * the base resume runs, and then any stored native header is put back. At navigation root the nav
 * menu click is refused while the subscription reports that it blocks the menu.
 */
package sab.gt.activity.fenlemex;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

import app.compat.AndroidResources;
import app.activity.base.BaseActivity;
import app.activity.navmenu.NavMenuController;
import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription;
import app.shared.util.RequestCodes;

import utils.MessageUtils;

/**
 * Web-driven library screen for scanners.
 */
public class ScannersLibraryWebAppFragment extends WatchlistLibraryWebAppFragment<ScannersLibraryWebAppSubscription>{

  public ScannersLibraryWebAppFragment() {
  }
  
  @Override
  public ScannersLibraryWebAppSubscription subscriptionNewInstance(BaseSubscription.SubscriptionKey key) {
    return new ScannersLibraryWebAppSubscription(key);
  }

  @Override
  public String defaultTitle() {
    return AndroidResources.getString(R.string.SCANNERS);
  }

  /**
   * Updates the {@link ScannersLibraryWebAppSubscription#isActive()} state of the subscription.
   */
  public void forceResubscribe(boolean active) {
    getSubscription().setActive(active);
  }

  @Override
  public String loggerName() {
    return "ScannersLibraryWebAppFragment";
  }
  
  @Override
  public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
    if (requestCode == RequestCodes.SCANNER_RESULT) {
      // An OK result from the scanner quotes screen deactivates the subscription; any other
      // result, such as back or cancel, reactivates it.
      forceResubscribe(resultCode != Activity.RESULT_OK);
      
    } else if (requestCode == RequestCodes.SEARCH) {
      // A search left with CANCELED reactivates the subscription; any other result deactivates it.
      forceResubscribe(resultCode == Activity.RESULT_CANCELED);
    }
    
    // Runs after the flag change, so the base handling of add-watchlist and create-scanner results
    // sees the updated subscription.
    super.onActivityResultGuarded(requestCode, resultCode, data);
  }
  
  public void onFinishWebApp() {
    BaseActivity ba = getBaseActivity();
    if (ba != null) {
      // With no web app left to go back in, the back press falls back to the navigation drawer
      // handling.
      NavMenuController.handleBackFallback(ba, ba.navigationDrawer());
    } else {
      MessageUtils.logError("NewsFragment.onFinishWebApp can't send back press due activity is null");
    }
  }
  
  @Override
  public Boolean onNavMenuClick(View v) {
    
    if (isNavigationRoot() 
      && getOrCreateSubscription().isBlockingNavMenu()) {
      return Boolean.FALSE;
    }
    
    return super.onNavMenuClick(v);
  }
  
  @Override
  public void onResumeGuarded() {
    ScannersLibraryWebAppSubscription scn = getSubscription();
    if (scn.isActive()) {
      // Marked not ready before the base resume so the resume path treats the subscription as
      // needing to get ready again.
      scn.setReady(false);
    }
    
    super.onResumeGuarded();
    
    // need to reattach the native header action
    JSONObject o = scn.getNativeHeader();
    if (o != null) {
      try {
        // The header is put back under the "native_header" key after the base resume, because that
        // resume resets the toolbar actions.
        scn.putHeader(o, "native_header");
      } catch (JSONException e) {
        MessageUtils.logError("ScannersLibraryWebAppFragment.onResumeGuarded JSON error: " + e.getMessage());
      }
    }
  }
}
